/*
 * Keeps a six-digit PIN encrypted with AES-GCM under a 256-bit Android Keystore key, with the
 * ciphertext, IV and a set flag in private SharedPreferences. savePin checks the format, encrypts
 * and writes all three values; verifyPin decrypts the stored ciphertext with the saved IV and
 * compares it to the entry. Both get the key from getOrCreateKey, which creates it under a fixed
 * alias on first use and reuses it afterwards. clearPin drops the ciphertext and IV and resets the
 * flag, but the Keystore key stays.
 */
package com.garravel.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Handles secure storage of admin PIN in SharedPreferences
 * PIN is encrypted with AES-GCM using a key held in the Android Keystore
 */
class SecurePinStorage(private val context: Context) {

    companion object {
        private const val TAG = "SecurePinStorage"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "mdm_pin_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Tag length in bits for decryption; it must match the tag the ciphertext was sealed with,
         * or doFinal fails authentication.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val PREFS_NAME = "mdm_secure_prefs"
        private const val PREF_ENCRYPTED_PIN = "encrypted_pin"
        private const val PREF_PIN_IV = "pin_iv"
        private const val PREF_PIN_SET = "pin_set"
    }

    /**
     * load(null) must run before any alias lookup on the AndroidKeyStore provider.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Check if admin PIN has been set
     */
    fun isPinSet(): Boolean {
        return sharedPrefs.getBoolean(PREF_PIN_SET, false)
    }

    /**
     * Save admin PIN (6-digit PIN is encrypted)
     */
    fun savePin(pin: String): Boolean {
        return try {
            // Exactly six characters, each a digit: "12345" or "12a456" returns false before any
            // key is touched.
            if (pin.length != 6 || !pin.all { it.isDigit() }) {
                Log.e(TAG, "Invalid PIN format")
                return false
            }

            // Generate or retrieve encryption key from Keystore
            val key = getOrCreateKey()

            // Encrypt the PIN
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed here, so the cipher picks a fresh random one; it is read back next
            // and must be stored, or the PIN can never be decrypted.
            cipher.init(Cipher.ENCRYPT_MODE, key)

            val iv = cipher.iv
            val encryptedBytes = cipher.doFinal(pin.toByteArray(Charsets.UTF_8))

            // Store encrypted PIN and IV
            sharedPrefs.edit().apply {
                // Base64.DEFAULT output is decoded with the same flag in verifyPin, so the two
                // calls must stay paired.
                putString(PREF_ENCRYPTED_PIN, Base64.encodeToString(encryptedBytes, Base64.DEFAULT))
                putString(PREF_PIN_IV, Base64.encodeToString(iv, Base64.DEFAULT))
                // The flag goes into the same edit as the ciphertext and IV, so all three are
                // applied together.
                putBoolean(PREF_PIN_SET, true)
                apply()
            }

            Log.d(TAG, "PIN saved securely")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving PIN", e)
            false
        }
    }

    /**
     * Verify entered PIN against stored PIN
     */
    fun verifyPin(pin: String): Boolean {
        return try {
            // Wrong-format input is rejected at once, with no decryption.
            if (pin.length != 6 || !pin.all { it.isDigit() }) {
                return false
            }

            if (!isPinSet()) {
                Log.e(TAG, "PIN not set")
                return false
            }

            // Retrieve encrypted PIN and IV
            val encryptedPinString = sharedPrefs.getString(PREF_ENCRYPTED_PIN, null) ?: return false
            val ivString = sharedPrefs.getString(PREF_PIN_IV, null) ?: return false

            val encryptedBytes = Base64.decode(encryptedPinString, Base64.DEFAULT)
            val iv = Base64.decode(ivString, Base64.DEFAULT)

            // Decrypt stored PIN
            val key = getOrCreateKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            // Altered ciphertext or a mismatched IV makes doFinal throw; the catch below turns
            // that into false.
            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            val decryptedPin = String(cipher.doFinal(encryptedBytes), Charsets.UTF_8)

            // Compare PINs
            pin == decryptedPin
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying PIN", e)
            false
        }
    }

    /**
     * Clear stored PIN (for deprovisioning)
     */
    fun clearPin() {
        sharedPrefs.edit().apply {
            remove(PREF_ENCRYPTED_PIN)
            remove(PREF_PIN_IV)
            // The Keystore key is not removed, so the next savePin reuses it.
            putBoolean(PREF_PIN_SET, false)
            apply()
        }
        Log.d(TAG, "PIN cleared")
    }

    /**
     * Get or create encryption key in Android Keystore
     */
    private fun getOrCreateKey(): SecretKey {
        // Check if key exists
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // Any exception thrown here, such as a failed cast, reaches the caller's catch, so
            // savePin or verifyPin returns false.
            val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return entry.secretKey
        }

        // Create new key
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false) // Set to true if you want biometric/PIN to access key
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(keySpec)
        val key = keyGenerator.generateKey()

        Log.d(TAG, "New encryption key created in Keystore")
        return key
    }
}
