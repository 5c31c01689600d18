package com.garravel.app

import android.content.Intent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun installKeyStore() = AndroidKeyStoreProvider.install()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun firstLaunchSetsThePinAndLocks() {
        val activity = open().get()
        assertEquals("Set Admin PIN", activity.text(R.id.titleText))
        assertEquals(View.GONE, activity.visibility(R.id.deprovisionButton))

        press(activity, "123456")
        assertEquals("Confirm PIN", activity.text(R.id.titleText))
        press(activity, "123456")

        assertEquals("PIN set successfully", ShadowToast.getTextOfLatestToast())
        assertEquals("Device Locked", activity.text(R.id.titleText))
        assertEquals(View.VISIBLE, activity.visibility(R.id.deprovisionButton))
        assertTrue(SecurePinStorage(app).verifyPin("123456"))
    }

    @Test
    fun mismatchedConfirmationRestartsSetupWithItsMessage() {
        val activity = open().get()
        press(activity, "123456123450")

        assertEquals("Set Admin PIN", activity.text(R.id.titleText))
        assertEquals("PINs do not match. Try again.", activity.text(R.id.errorText))
        assertEquals(View.VISIBLE, activity.visibility(R.id.errorText))
        assertFalse(SecurePinStorage(app).isPinSet())
    }

    @Test
    fun confirmRefusesAShortPinAndDeleteTakesTheLastDigit() {
        val activity = open().get()
        press(activity, "123")
        activity.click(R.id.deleteButton)
        assertEquals("●●○○○○", activity.text(R.id.pinDisplay))

        activity.click(R.id.confirmButton)
        assertEquals("PIN must be 6 digits", activity.text(R.id.errorText))
        assertEquals("Set Admin PIN", activity.text(R.id.titleText))
    }

    @Test
    fun lockScreenChecksThePinAndCountsFailures() {
        SecurePinStorage(app).savePin("123456")
        val activity = open().get()

        press(activity, "000000")
        assertEquals("Incorrect PIN (Attempt 1)", activity.text(R.id.errorText))
        press(activity, "000000000000000000")
        assertEquals("Incorrect PIN (Attempt 4)", activity.text(R.id.errorText))
        press(activity, "000000")
        assertEquals("Too many failed attempts. Device remains locked.", activity.text(R.id.errorText))

        press(activity, "123456")
        assertEquals("✓ PIN Correct", activity.text(R.id.errorText))
    }

    @Test
    fun deviceOwnerEntersLockTaskWithASecureWindowAndIgnoresBack() {
        makeDeviceOwner()
        val activity = open().get()

        assertTrue(shadowOf(activity).isLockTask)
        val flags = activity.window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        assertEquals(View.GONE, activity.visibility(R.id.errorText))

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutDeviceOwnerStatusItWarnsAndStaysOutOfLockTask() {
        val activity = open().get()

        assertEquals("⚠️ NOT DEVICE OWNER - Policies not enforced", activity.text(R.id.errorText))
        assertEquals(View.VISIBLE, activity.visibility(R.id.errorText))
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun newIntentClearsAHalfTypedPinButKeepsTheConfirmationStepAndTheWarning() {
        val controller = open()
        val activity = controller.get()
        press(activity, "123456" + "12")

        controller.newIntent(Intent(app, MainActivity::class.java))
        assertEquals("○○○○○○", activity.text(R.id.pinDisplay))
        assertEquals("Confirm PIN", activity.text(R.id.titleText))
        assertEquals(View.VISIBLE, activity.visibility(R.id.errorText))
    }
}
