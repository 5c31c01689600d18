package com.garravel.app

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SecurePinStorageTest {

    @Before
    fun installKeyStore() = AndroidKeyStoreProvider.install()

    private val prefs get() = app.getSharedPreferences("mdm_secure_prefs", Context.MODE_PRIVATE)

    @Test
    fun savesEncryptedVerifiesAndClears() {
        val storage = SecurePinStorage(app)
        assertTrue(storage.savePin("123456"))
        assertFalse(prefs.all.values.any { it.toString().contains("123456") })

        assertTrue(SecurePinStorage(app).verifyPin("123456"))
        assertFalse(storage.verifyPin("123457"))

        storage.clearPin()
        assertFalse(storage.isPinSet())
        assertFalse(storage.verifyPin("123456"))
    }

    @Test
    fun refusesPinsThatAreNotSixDigits() {
        val storage = SecurePinStorage(app)
        for (pin in listOf("12345", "1234567", "12345a")) assertFalse(pin, storage.savePin(pin))
        assertFalse(storage.isPinSet())
        assertTrue(storage.savePin("123456"))
        assertFalse(storage.verifyPin("12345"))
    }

    @Test
    fun alteredCiphertextFailsVerification() {
        val storage = SecurePinStorage(app)
        storage.savePin("123456")
        val stored = prefs.getString("encrypted_pin", null)!!
        val altered = (if (stored[0] == 'A') 'B' else 'A') + stored.substring(1)
        prefs.edit().putString("encrypted_pin", altered).commit()

        assertFalse(storage.verifyPin("123456"))
    }
}
