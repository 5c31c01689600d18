package com.garravel.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Before
    fun installKeyStore() = AndroidKeyStoreProvider.install()

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun bootStartsTheLockScreenInAFreshTask() {
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        val started = nextStarted()
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NO_ANIMATION
        assertEquals(flags, started.flags and flags)
        assertTrue(started.getBooleanExtra("launched_from_boot", false))
    }

    @Test
    fun userPresentStartsTheLockScreenOnlyOnceAPinIsSet() {
        broadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertNull(nextStarted())

        SecurePinStorage(app).savePin("123456")
        broadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }
}
