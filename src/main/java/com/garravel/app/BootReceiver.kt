package com.garravel.app

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Boot receiver to auto-launch MainActivity at startup
 * Ensures app is always on foreground
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MDMBootReceiver"
    }

    /**
     * Receives boot, user-present and screen-on broadcasts; any other action falls through the
     * when and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received intent: ${intent.action}")

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                handleBootCompleted(context)
            }
            Intent.ACTION_USER_PRESENT -> {
                handleUserPresent(context)
            }
            Intent.ACTION_SCREEN_ON -> {
                handleScreenOn(context)
            }
        }
    }

    /**
     * Handle device boot completion
     * Launch MainActivity with lock screen
     */
    private fun handleBootCompleted(context: Context) {
        Log.d(TAG, "Device boot completed - launching lock screen")

        try {
            // Check whether app is device owner
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // The result is only logged; the launch below happens whether or not the app is device
            // owner.
            val isDeviceOwner = dpm.isDeviceOwnerApp(context.packageName)

            if (!isDeviceOwner) {
                Log.e(TAG, "WARNING: App is not device owner! Policies may not be enforced.")
                // Still launch the app as fallback
            }

            // NEW_TASK is required because a receiver context has no activity task, and CLEAR_TASK
            // drops any existing task so MainActivity starts as a fresh root.
            val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
                // Clear task and launch fresh
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                // Lets MainActivity tell a boot launch apart from other launches.
                putExtra("launched_from_boot", true)
            }

            context.startActivity(mainActivityIntent)
            Log.d(TAG, "MainActivity launched successfully")

        } catch (e: Exception) {
            // Any failure, including the cast or the device owner query, is logged and swallowed,
            // so the broadcast never crashes the receiver.
            Log.e(TAG, "Error launching MainActivity on boot", e)
        }
    }

    /**
     * Handle user present event (lock screen dismissed)
     */
    private fun handleUserPresent(context: Context) {
        Log.d(TAG, "User present event - verifying app foreground status")

        // Ensure app stays on foreground
        val pinStorage = SecurePinStorage(context)
        // MainActivity is brought forward only once a PIN exists; with no PIN stored this event
        // does nothing.
        if (pinStorage.isPinSet()) {
            // PIN is set, ensure MainActivity is in foreground
            val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a
                // second instance.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(mainActivityIntent)
        }
    }

    /**
     * Handle screen on event
     */
    private fun handleScreenOn(context: Context) {
        // Only logs; a screen-on event never launches anything.
        Log.d(TAG, "Screen turned on")
    }
}
