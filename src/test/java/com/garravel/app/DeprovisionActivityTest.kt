package com.garravel.app

import android.content.DialogInterface
import android.os.Looper
import android.os.UserManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class DeprovisionActivityTest {

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        SecurePinStorage(app).savePin("123456")
    }

    /** Opens the screen the way the lock screen's deprovision button does. */
    private fun openFromLockScreen(): DeprovisionActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.deprovisionButton)
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(DeprovisionActivity::class.java, intent).setup().get()
    }

    private fun verify(activity: DeprovisionActivity, pin: String) {
        press(activity, pin)
        activity.click(R.id.verifyButton)
    }

    /** Presses the deprovision button and the dialog's "Yes, Deprovision". */
    private fun confirm(activity: DeprovisionActivity) {
        activity.click(R.id.deprovisionButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rightPinAndConfirmationRemoveThePolicies() {
        makeDeviceOwner()
        enableAdmin()
        val activity = openFromLockScreen()
        assertEquals("Verify Admin PIN", activity.text(R.id.titleText))
        verify(activity, "123456")
        assertEquals("✓ PIN Verified", activity.text(R.id.errorText))
        assertEquals(View.VISIBLE, activity.visibility(R.id.deprovisionButton))

        confirm(activity)

        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        val userManager = app.getSystemService(UserManager::class.java)
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL))
        assertFalse(SecurePinStorage(app).isPinSet())
        assertEquals(
            "Device Owner removed successfully. App can now be uninstalled.",
            ShadowToast.getTextOfLatestToast()
        )
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPinIsRefusedAndCancelCloses() {
        val activity = openFromLockScreen()
        verify(activity, "654321")

        assertEquals("Incorrect PIN", activity.text(R.id.errorText))
        assertEquals(View.GONE, activity.visibility(R.id.deprovisionButton))
        activity.click(R.id.cancelButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutDeviceOwnerStatusNothingIsRemoved() {
        val activity = openFromLockScreen()
        verify(activity, "123456")
        confirm(activity)

        assertEquals("App is not device owner", ShadowToast.getTextOfLatestToast())
        assertTrue(SecurePinStorage(app).isPinSet())
        assertFalse(activity.isFinishing)
    }
}
