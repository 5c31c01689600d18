package com.garravel.app

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Intent
import android.os.UserManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceAdminReceiverImplTest {

    private val userManager get() = app.getSystemService(UserManager::class.java)

    @Test
    fun enabledAsDeviceOwnerAppliesThePolicies() {
        makeDeviceOwner()
        enableAdmin()

        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertEquals(0, dpm.getLockTaskFeatures(admin))
        assertEquals("MDM Device Owner Activated", ShadowToast.getTextOfLatestToast())
    }

    /** A platform without factory reset protection, where its policy call throws. */
    @Implements(DevicePolicyManager::class)
    class ShadowDevicePolicyManagerWithoutFrp : ShadowDevicePolicyManager() {
        @Implementation
        protected fun setFactoryResetProtectionPolicy(admin: ComponentName, policy: FactoryResetProtectionPolicy?) {
            throw UnsupportedOperationException("factory reset protection not supported")
        }
    }

    @Test
    @Config(shadows = [ShadowDevicePolicyManagerWithoutFrp::class])
    fun enabledWithoutFactoryResetProtectionStillAppliesTheOtherPolicies() {
        makeDeviceOwner()
        enableAdmin()

        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertEquals("MDM Device Owner Activated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enabledWithoutDeviceOwnerStatusAppliesNoPolicy() {
        enableAdmin()

        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disabledSaysSo() {
        broadcast(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin),
            android.Manifest.permission.BIND_DEVICE_ADMIN
        )
        assertEquals("MDM Device Owner Removed", ShadowToast.getTextOfLatestToast())
    }
}
