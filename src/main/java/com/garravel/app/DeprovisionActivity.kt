/*
 * Gates removal of this app's device-owner status behind the stored admin PIN. onCreate gets the
 * policy manager, admin component and PIN storage, then wires a digit pad whose presses fill
 * currentPin; handleVerifyPin checks the entry against SecurePinStorage and sets pinVerified,
 * which updateUI uses to swap the pad for the deprovision button. Confirming the dialog runs
 * performDeprovision, which lifts the restrictions, lock task, status bar, keyguard and uninstall
 * policies, clears the stored PIN and finally drops device owner. The verified state lives only in
 * this activity instance.
 */
package com.garravel.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.UserManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Deprovision Activity - Handles device owner removal with PIN authentication
 */
class DeprovisionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MDMDeprovision"
        /**
         * Caps digit input and is the exact length handleVerifyPin requires; the "PIN must be 6
         * digits" message is separate text, so a change here needs that message changed too.
         */
        private const val PIN_LENGTH = 6
    }

    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponentName: ComponentName
    private lateinit var pinStorage: SecurePinStorage

    // UI Components
    private lateinit var titleText: TextView
    private lateinit var pinDisplay: TextView
    private lateinit var errorText: TextView
    private lateinit var instructionText: TextView
    private lateinit var deprovisionButton: Button
    private lateinit var cancelButton: Button

    /**
     * Holds the digits as typed; it is emptied after every verify attempt, whether right or wrong.
     */
    private var currentPin = StringBuilder()
    /**
     * Once set to true, nothing in this activity sets it back, so the pad stays hidden for the
     * rest of the instance.
     */
    private var pinVerified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deprovision)

        pinStorage = SecurePinStorage(this)
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponentName = DeviceAdminReceiverImpl.getComponentName(this)

        initializeViews()
        setupWindowFlags()
        updateUI()
    }

    private fun initializeViews() {
        titleText = findViewById(R.id.titleText)
        pinDisplay = findViewById(R.id.pinDisplay)
        errorText = findViewById(R.id.errorText)
        instructionText = findViewById(R.id.instructionText)
        deprovisionButton = findViewById(R.id.deprovisionButton)
        cancelButton = findViewById(R.id.cancelButton)

        // Setup number pad listeners (0-9)
        setupNumberPad()

        // Setup delete button
        findViewById<Button>(R.id.deleteButton).setOnClickListener { handleDelete() }

        // Setup verify button
        findViewById<Button>(R.id.verifyButton).setOnClickListener { handleVerifyPin() }

        deprovisionButton.setOnClickListener { handleDeprovision() }
        cancelButton.setOnClickListener { finish() }
    }

    private fun setupNumberPad() {
        val buttonIds = arrayOf(
            R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
        )

        // The array is ordered 0 to 9, so each index is the digit its button enters; for example,
        // the button at index 7 appends "7". The safe call skips any button missing from the
        // layout.
        for ((index, buttonId) in buttonIds.withIndex()) {
            val button = findViewById<Button>(buttonId)
            button?.setOnClickListener {
                handleNumberInput(index.toString())
            }
        }
    }

    private fun setupWindowFlags() {
        // Keeps the PIN screen out of screenshots and recent-apps previews.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun updateUI() {
        if (pinVerified) {
            // After PIN verified, show deprovision button
            titleText.text = "⚠️ Remove Device Owner"
            instructionText.text = "This will remove all MDM policies and allow app uninstallation."
            pinDisplay.visibility = View.GONE
            findViewById<View>(R.id.numberPadLayout).visibility = View.GONE
            findViewById<Button>(R.id.verifyButton).visibility = View.GONE
            findViewById<Button>(R.id.deleteButton).visibility = View.GONE
            deprovisionButton.visibility = View.VISIBLE
            deprovisionButton.setBackgroundColor(getColor(android.R.color.holo_red_dark))
        } else {
            // Before PIN verification, show PIN input
            titleText.text = "Verify Admin PIN"
            instructionText.text = "Enter admin PIN to continue with deprovision"
            deprovisionButton.visibility = View.GONE
        }

        // Once verified, this call writes nothing, because updatePinDisplay only draws the dots
        // before verification.
        updatePinDisplay()
    }

    private fun handleNumberInput(number: String) {
        // Presses past the sixth digit are silently ignored.
        if (currentPin.length < PIN_LENGTH) {
            currentPin.append(number)
            updatePinDisplay()
        }
    }

    private fun handleDelete() {
        if (currentPin.isNotEmpty()) {
            currentPin.deleteAt(currentPin.length - 1)
            updatePinDisplay()
        }
        // The error is hidden even when there was no digit to delete.
        errorText.visibility = View.GONE
    }

    private fun updatePinDisplay() {
        if (!pinVerified) {
            // With 4 of 6 digits entered, this shows "●●●●○○".
            val filled = "●".repeat(currentPin.length)
            val empty = "○".repeat(PIN_LENGTH - currentPin.length)
            pinDisplay.text = filled + empty
        }
    }

    private fun handleVerifyPin() {
        // Short entries are rejected here and never reach pinStorage.verifyPin.
        if (currentPin.length != PIN_LENGTH) {
            showError("PIN must be 6 digits")
            return
        }

        val enteredPin = currentPin.toString()
        if (pinStorage.verifyPin(enteredPin)) {
            pinVerified = true
            // The entry is emptied so the verified PIN does not stay in memory.
            currentPin.clear()
            errorText.text = "✓ PIN Verified"
            errorText.setTextColor(getColor(android.R.color.holo_green_dark))
            errorText.visibility = View.VISIBLE
            updateUI()
        } else {
            // A wrong PIN empties the entry so the next attempt starts from zero digits; this
            // activity sets no limit on attempts.
            currentPin.clear()
            updatePinDisplay()
            showError("Incorrect PIN")
        }
    }

    private fun handleDeprovision() {
        // The button is hidden until verification, but this check still blocks the dialog if the
        // handler is reached without a verified PIN.
        if (!pinVerified) {
            showError("PIN verification required")
            return
        }

        // Confirm deprovisioning
        AlertDialog.Builder(this)
            .setTitle("⚠️ Confirm Deprovision")
            .setMessage(
                "This will:\n\n" +
                "• Remove Device Owner status\n" +
                "• Clear all MDM policies\n" +
                "• Re-enable factory reset\n" +
                "• Allow app uninstallation\n\n" +
                "This action CANNOT be undone without re-provisioning.\n\n" +
                "Continue?"
            )
            .setPositiveButton("Yes, Deprovision") { _, _ ->
                performDeprovision()
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .show()
    }

    /**
     * Steps run in order, with device-owner removal last, because the earlier policy calls need
     * the rights that removal takes away. An exception at any step skips the remaining ones,
     * including removal, and is reported through showError and a toast.
     */
    private fun performDeprovision() {
        try {
            // The policy calls below need device-owner rights, so the method stops here without
            // changing anything.
            if (!devicePolicyManager.isDeviceOwnerApp(packageName)) {
                Toast.makeText(this, "App is not device owner", Toast.LENGTH_LONG).show()
                return
            }

            // 1. Clear all user restrictions
            clearAllRestrictions()

            // 2. Exit lock task mode if active
            stopLockTaskMode()

            // 3. Re-enable status bar
            devicePolicyManager.setStatusBarDisabled(adminComponentName, false)

            // 4. Re-enable keyguard
            devicePolicyManager.setKeyguardDisabled(adminComponentName, false)

            // 5. Remove uninstall blocking
            devicePolicyManager.setUninstallBlocked(adminComponentName, packageName, false)

            // 6. Remove from lock task packages
            devicePolicyManager.setLockTaskPackages(adminComponentName, emptyArray())

            // Clear secure PIN storage
            pinStorage.clearPin()

            // 7. Remove device owner status
            devicePolicyManager.clearDeviceOwnerApp(packageName)

            Toast.makeText(
                this,
                "Device Owner removed successfully. App can now be uninstalled.",
                Toast.LENGTH_LONG
            ).show()

            // Closes this activity and the activities below it in the same task.
            finishAffinity()

        } catch (e: Exception) {
            showError("Deprovision failed: ${e.message}")
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lifts the two restrictions that DeviceAdminReceiverImpl adds. Both share one try, so if the
     * first call throws, the second restriction is left in place.
     */
    private fun clearAllRestrictions() {
        try {
            // Clear all common restrictions
            devicePolicyManager.clearUserRestriction(adminComponentName, UserManager.DISALLOW_SAFE_BOOT)
            devicePolicyManager.clearUserRestriction(adminComponentName, UserManager.DISALLOW_APPS_CONTROL)
        } catch (e: Exception) {
            // Some restrictions may not exist
        }
    }

    /**
     * Any exception is swallowed, so deprovisioning goes on when lock task mode is not active.
     */
    private fun stopLockTaskMode() {
        try {
            stopLockTask()
        } catch (e: Exception) {
            // Not in lock task mode
        }
    }

    /**
     * Resets the text colour to red each time, because a successful verify turns errorText green.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
        errorText.setTextColor(getColor(android.R.color.holo_red_dark))
    }
}
