/*
 * Every access opens the same private preferences file. Strings are encrypted under one fixed
 * keystore key name, while ints skip encryption. The generic object is a plain string under a
 * fixed key, so it is encrypted the same way.
 */
package it.privodex.security

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private store: strings are kept encrypted with the keystore's AES key, as
 * "<ciphertext> || <iv>" in Base64; ints are kept as they are.
 */
object SharedPrefUtils {
    private const val PREFS_NAME = "SecurePrefs"
    private const val KEY_NAME = "privodex_shared_prefs_key"
    private const val GENERIC_OBJECT = "generic_object"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * True for a value of any type under the key, string or int.
     */
    fun hasKey(context: Context, key: String): Boolean = prefs(context).contains(key)

    fun put(context: Context, key: String, value: String) {
        val cryptographyManager = CryptographyManagerObj.CryptographyManager()
        // A fresh cipher is made for each write. Its IV is stored next to the ciphertext because
        // decryption needs it.
        val cipher = cryptographyManager.getInitializedCipherForGenericEncryption(true, KEY_NAME)
        val encrypted = cryptographyManager.encryptData(value, cipher)
        // get splits on this separator. Base64 text never contains spaces or pipes, so the split
        // is unambiguous.
        val stored = cryptographyManager.byteArrayToString(encrypted.ciphertext) + " || " +
                cryptographyManager.byteArrayToString(encrypted.initializationVector)
        // apply updates the in-memory copy at once and writes to disk later.
        prefs(context).edit().putString(key, stored).apply()
    }

    operator fun get(context: Context, key: String): String? {
        // Returns null only when the key is absent. A key written by setInt must not be read here,
        // because getString fails on an int value.
        val stored = prefs(context).getString(key, null) ?: return null
        val cryptographyManager = CryptographyManagerObj.CryptographyManager()
        val ciphertext = cryptographyManager.stringToByteArray(cryptographyManager.extractEncryptedContent(stored))
        val iv = cryptographyManager.stringToByteArray(cryptographyManager.extractIv(stored))
        val cipher = cryptographyManager.getInitializedCipherForGenericDecryption(KEY_NAME, iv)
        return cryptographyManager.decryptData(ciphertext, cipher)
    }

    /**
     * False when there was nothing to remove.
     */
    fun removeString(context: Context, key: String): Boolean =
        hasKey(context, key) && prefs(context).edit().remove(key).commit()

    /**
     * Stored unencrypted.
     */
    fun setInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * Null marks an absent key. The 0 default is never returned, because hasKey is checked first.
     */
    fun getInt(context: Context, key: String): Int? =
        if (hasKey(context, key)) prefs(context).getInt(key, 0) else null

    /**
     * Overwrites any earlier object, since there is a single fixed key.
     */
    fun saveGenericObject(context: Context, json: String) = put(context, GENERIC_OBJECT, json)

    fun getGenericObject(context: Context): String? = get(context, GENERIC_OBJECT)
}
