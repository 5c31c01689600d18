package com.garravel.app

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Main Activity that serves as the lock screen for the device
 * Implements kiosk mode using Lock Task Mode
 */
class MainActivity : AppCompatActivity() {

    /**
     * PIN_LENGTH drives input capping, auto-confirm and the dot display. SecurePinStorage checks
     * for exactly 6 digits on its own, so both values must stay equal.
     */
    companion object {
        private const val TAG = "MDMMainActivity"
        private const val PIN_LENGTH = 6
    }

    private lateinit var pinStorage: SecurePinStorage
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponentName: ComponentName

    /**
     * Holds the digits typed so far. handleNumberInput keeps it at PIN_LENGTH characters or fewer.
     */
    private val currentPin = StringBuilder()
    /**
     * True when no PIN is stored. It is set once in onCreate and cleared only after savePin
     * succeeds.
     */
    private var isSettingUpPin = false
    private var failedAttempts = 0

    // UI Components
    private lateinit var titleText: TextView
    private lateinit var pinDisplay: TextView
    private lateinit var errorText: TextView
    private lateinit var instructionText: TextView
    private lateinit var confirmButton: Button
    private lateinit var deprovisionButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize storage and policy manager
        pinStorage = SecurePinStorage(this)
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponentName = DeviceAdminReceiverImpl.getComponentName(this)

        // Initialize UI
        initializeViews()

        // Apply kiosk mode security settings
        setupWindowFlags()

        // Start lock task mode if not already started
        startLockTaskIfNeeded()

        // Check if PIN is set
        isSettingUpPin = !pinStorage.isPinSet()

        // Must run after isSettingUpPin is computed, because the title text and the deprovision
        // button's visibility depend on it.
        updateUI()

        // Verify device owner status (after updateUI, which hides the error line)
        verifyDeviceOwnerStatus()
    }

    /**
     * Initialize UI components and click listeners
     */
    private fun initializeViews() {
        titleText = findViewById(R.id.titleText)
        pinDisplay = findViewById(R.id.pinDisplay)
        errorText = findViewById(R.id.errorText)
        instructionText = findViewById(R.id.instructionText)
        confirmButton = findViewById(R.id.confirmButton)
        deprovisionButton = findViewById(R.id.deprovisionButton)

        // Setup number pad buttons
        setupNumberPad()

        // Delete button
        findViewById<Button>(R.id.deleteButton).setOnClickListener {
            handleDelete()
        }

        // Confirm button
        confirmButton.setOnClickListener {
            handleConfirm()
        }

        // Deprovision button
        deprovisionButton.setOnClickListener {
            handleDeprovision()
        }
    }

    /**
     * Setup number pad buttons
     */
    private fun setupNumberPad() {
        val buttonIds = listOf(
            R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
        )

        // The list index is used as the digit, so the IDs must stay in order from 0 to 9.
        buttonIds.forEachIndexed { index, buttonId ->
            findViewById<Button>(buttonId)?.setOnClickListener {
                handleNumberInput(index.toString())
            }
        }
    }

    /**
     * Configure window flags for kiosk mode
     */
    private fun setupWindowFlags() {
        // Full screen, immersive
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Block screenshots and screen recording
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Show above lock screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // These flags let the activity appear over the keyguard instead of behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    /**
     * Verify that app is device owner
     */
    private fun verifyDeviceOwnerStatus() {
        // This only shows a warning; PIN setup and entry still proceed without device owner
        // status.
        if (!devicePolicyManager.isDeviceOwnerApp(packageName)) {
            errorText.text = "⚠️ NOT DEVICE OWNER - Policies not enforced"
            errorText.visibility = View.VISIBLE
        }
    }

    /**
     * Start lock task mode (kiosk mode)
     */
    private fun startLockTaskIfNeeded() {
        try {
            // Lock task is only attempted as device owner. The state check avoids calling
            // startLockTask again when already pinned, and any exception is ignored so onCreate
            // continues.
            if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                // Check if already in lock task mode
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    startLockTask()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Update UI based on current state
     */
    private fun updateUI() {
        if (isSettingUpPin) {
            // An empty firstPin means the first setup entry; a non-empty one means the
            // confirmation entry.
            if (firstPin.isEmpty()) {
                titleText.text = "Set Admin PIN"
                instructionText.text = "Enter a 6-digit PIN to secure this device"
            } else {
                titleText.text = "Confirm PIN"
                instructionText.text = "Re-enter your PIN to confirm"
            }
            deprovisionButton.visibility = View.GONE
        } else {
            titleText.text = "Device Locked"
            instructionText.text = "Enter admin PIN to continue"
            deprovisionButton.visibility = View.VISIBLE
        }

        updatePinDisplay()
        errorText.visibility = View.GONE
    }

    /**
     * Handle number button input
     */
    private fun handleNumberInput(number: String) {
        if (currentPin.length < PIN_LENGTH) {
            currentPin.append(number)
            updatePinDisplay()

            // Reaching the sixth digit confirms immediately, so the confirm button only matters
            // for shorter input.
            if (currentPin.length == PIN_LENGTH) {
                handleConfirm()
            }
        }
    }

    /**
     * Handle delete button
     */
    private fun handleDelete() {
        if (currentPin.isNotEmpty()) {
            currentPin.deleteCharAt(currentPin.length - 1)
            updatePinDisplay()
        }
        errorText.visibility = View.GONE
    }

    /**
     * Update PIN display (filled and empty dots)
     */
    private fun updatePinDisplay() {
        // Example: with 2 digits typed this shows "●●○○○○".
        val display = "●".repeat(currentPin.length) + "○".repeat(PIN_LENGTH - currentPin.length)
        pinDisplay.text = display
    }

    /**
     * Handle confirm button
     */
    private fun handleConfirm() {
        // Only reachable with fewer digits via the confirm button, since the sixth digit
        // auto-confirms.
        if (currentPin.length != PIN_LENGTH) {
            showError("PIN must be $PIN_LENGTH digits")
            return
        }

        val pin = currentPin.toString()

        if (isSettingUpPin) {
            // Setting up PIN for the first time
            handlePinSetup(pin)
        } else {
            // Verifying existing PIN
            handlePinVerification(pin)
        }
    }

    /**
     * An empty string marks "no first entry yet". A real entry is never empty, because
     * handleConfirm requires PIN_LENGTH digits. Every outcome of the confirmation step resets it,
     * so setup restarts at the first entry.
     */
    private var firstPin: String = ""

    /**
     * Handle PIN setup flow (first time or confirmation)
     */
    private fun handlePinSetup(pin: String) {
        if (firstPin.isEmpty()) {
            // First entry
            firstPin = pin
            currentPin.clear()
            updateUI()
        } else {
            // Confirmation entry
            if (pin == firstPin) {
                // PINs match - save it
                if (pinStorage.savePin(pin)) {
                    Toast.makeText(this, "PIN set successfully", Toast.LENGTH_SHORT).show()
                    // Cleared before updateUI so the screen switches to the locked state and shows
                    // the deprovision button.
                    isSettingUpPin = false
                    firstPin = ""
                    currentPin.clear()
                    updateUI()
                } else {
                    firstPin = ""
                    currentPin.clear()
                    updateUI()
                    showError("Failed to save PIN")
                }
            } else {
                // PINs don't match - restart setup
                firstPin = ""
                currentPin.clear()
                updateUI()
                showError("PINs do not match. Try again.")
            }
        }
    }

    /**
     * Handle PIN verification
     */
    private fun handlePinVerification(pin: String) {
        if (pinStorage.verifyPin(pin)) {
            // Correct PIN - show success
            failedAttempts = 0
            currentPin.clear()

            // Success reuses the error view. The green colour is set afterwards because showError
            // always sets red.
            showError("✓ PIN Correct")
            errorText.setTextColor(getColor(android.R.color.holo_green_dark))

        } else {
            // Wrong PIN
            failedAttempts++
            currentPin.clear()
            // Refreshes the dots after clearing, so the display shows an empty entry again.
            updatePinDisplay()
            showError("Incorrect PIN (Attempt $failedAttempts)")

            // Replaces the attempt message from the line above. Entry is still accepted after this
            // point.
            if (failedAttempts >= 5) {
                // After 5 failed attempts, show warning
                showError("Too many failed attempts. Device remains locked.")
            }
        }
    }

    /**
     * Show error message
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
        errorText.setTextColor(getColor(android.R.color.holo_red_dark))
    }

    /**
     * Handle deprovision button
     */
    private fun handleDeprovision() {
        // Navigate to deprovision screen
        val intent = Intent(this, DeprovisionActivity::class.java)
        startActivity(intent)
    }

    /**
     * Override back button - prevent going back
     */
    override fun onBackPressed() {
        // Do nothing - in kiosk mode, back button should not work
        // User must use proper navigation (PIN entry)
    }

    /**
     * Handle new intent (if app is launched again)
     */
    override fun onNewIntent(intent: Intent?) {
        // Drops any partial entry but keeps firstPin and the setup state, so a confirmation step
        // in progress survives.
        super.onNewIntent(intent)
        // Reset entry and show current state
        currentPin.clear()
        updateUI()
        verifyDeviceOwnerStatus()
    }
}
