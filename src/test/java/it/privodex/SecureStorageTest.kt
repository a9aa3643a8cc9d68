/*
 * Checks SharedPrefUtils against the in-memory keystore that AndroidKeyStoreStub registers. Values
 * written land in the SecurePrefs file only in encrypted form and are read back through the same
 * object. It also checks that the CryptographyManager helpers split a stored string on its " || "
 * separator.
 */
package it.privodex

import android.content.Context

import it.privodex.security.CryptographyManagerObj
import it.privodex.security.SharedPrefUtils
import it.privodex.stubs.AndroidKeyStoreStub

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {

    @Test
    fun stringsAreStoredEncryptedAndReadBackUntilRemoved() {
        // Robolectric has no AndroidKeyStore provider, so this must come before any put; it does
        // nothing when the provider is already installed.
        AndroidKeyStoreStub.register()
        val context: Context = RuntimeEnvironment.getApplication()
        SharedPrefUtils.put(context, "user_id", "mario.rossi")
        SharedPrefUtils.put(context, "face_id_token", "mario.rossi")
        assertEquals("mario.rossi", SharedPrefUtils[context, "user_id"])

        val stored = context.getSharedPreferences("SecurePrefs", Context.MODE_PRIVATE).all
        assertFalse(stored.values.any { it.toString().contains("mario") })
        assertTrue(stored.getValue("user_id").toString().contains(" || "))
        // The same plain value under two keys must give two different stored strings.
        assertFalse(stored["user_id"] == stored["face_id_token"])

        assertTrue(SharedPrefUtils.removeString(context, "user_id"))
        assertNull(SharedPrefUtils[context, "user_id"])
        // A second removal gives false, as the key is already gone.
        assertFalse(SharedPrefUtils.removeString(context, "user_id"))
    }

    @Test
    fun extractHelpersSplitOnTheSeparatorAndGiveNoContentWithoutIt() {
        val manager = CryptographyManagerObj.CryptographyManager()
        assertEquals("", manager.extractEncryptedContent("c2VncmV0bw=="))
        assertEquals("YQ==" to "Yg==", manager.extractEncryptedContent("YQ==\n || Yg==\n") to manager.extractIv("YQ==\n || Yg==\n"))
    }
}
