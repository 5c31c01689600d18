package com.garravel.app

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log
import android.widget.Toast

/**
 * Device admin receiver for MDM management
 * Handles device owner events and policy enforcement
 */
class DeviceAdminReceiverImpl : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "MDMDeviceAdmin"

        /**
         * The admin identity passed to every DevicePolicyManager call in this app.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, DeviceAdminReceiverImpl::class.java)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        Log.d(TAG, "Device owner enabled")

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val componentName = getComponentName(context)

        // onEnabled also fires for a plain device admin, so policies are applied only when this
        // app is device owner.
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            // Apply device owner policies
            setupDeviceOwnerPolicies(context, dpm, componentName)
            Toast.makeText(context, "MDM Device Owner Activated", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        Log.d(TAG, "Device owner disabled")
        Toast.makeText(context, "MDM Device Owner Removed", Toast.LENGTH_LONG).show()
    }

    /**
     * Only logs; lock task state is not tracked here.
     */
    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        super.onLockTaskModeEntering(context, intent, pkg)
        Log.d(TAG, "Lock task mode entering for: $pkg")
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        super.onLockTaskModeExiting(context, intent)
        Log.d(TAG, "Lock task mode exiting")
    }

    /**
     * Setup device owner policies
     */
    private fun setupDeviceOwnerPolicies(context: Context, dpm: DevicePolicyManager, adminComponent: ComponentName) {
        // A failure stops the remaining steps and is only logged; factory reset protection, which
        // some platforms lack, has its own try so that the later policies still apply there.
        try {
            // 1. Block uninstall of this app
            dpm.setUninstallBlocked(adminComponent, context.packageName, true)
            Log.d(TAG, "Uninstall blocking enabled")

            // 2. Reset factory reset protection policy
            try {
                dpm.setFactoryResetProtectionPolicy(adminComponent, null)
                Log.d(TAG, "Factory reset protection configured")
            } catch (e: UnsupportedOperationException) {
                Log.w(TAG, "Factory reset protection not supported", e)
            }

            // 3. Disable safe mode (prevents bypassing)
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)
            Log.d(TAG, "Safe mode disabled")

            // 4. Prevent stopping apps from settings
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL)
            Log.d(TAG, "Apps control disabled")

            // 5. Set lock task packages (apps allowed to run in kiosk mode)
            val lockTaskPackages = arrayOf(context.packageName)
            dpm.setLockTaskPackages(adminComponent, lockTaskPackages)
            Log.d(TAG, "Lock task packages configured")

            // 6. Configure lock task features
            dpm.setLockTaskFeatures(adminComponent, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            Log.d(TAG, "Lock task features configured")

            // 7. Disable system keyguard
            dpm.setKeyguardDisabled(adminComponent, true)
            Log.d(TAG, "System keyguard disabled")

            // 8. Disable status bar
            dpm.setStatusBarDisabled(adminComponent, true)
            Log.d(TAG, "Status bar disabled")

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up device policies", e)
        }
    }
}
