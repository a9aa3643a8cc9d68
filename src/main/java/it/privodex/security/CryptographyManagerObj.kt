/*
 * Wraps AES keys held in the Android Keystore into ready-to-use ciphers and turns text into
 * ciphertext and back. A caller first gets a cipher from one of the two getInitializedCipher
 * methods, which fetch or generate a 256-bit key under the given alias. It then passes that cipher
 * to encryptData or decryptData. Encryption returns the ciphertext with the IV the cipher chose,
 * and decryption needs that same IV back. Helpers Base64-encode bytes and split a stored "content
 * || iv" string into its two parts.
 */
package it.privodex.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

object CryptographyManagerObj {
    /**
     * Returns a new instance on every call; instances keep no key state, since each method loads
     * the keystore itself.
     */
    fun CryptographyManager(): CryptographyManager {
        return CryptographyManagerImpl()
    }

    data class EncryptedData(val ciphertext: ByteArray, val initializationVector: ByteArray)

    interface CryptographyManager {

        fun getInitializedCipherForGenericEncryption(retry:Boolean, keyName: String): Cipher
        fun getInitializedCipherForGenericDecryption(keyName: String, initializationVector: ByteArray): Cipher
        fun encryptData(plaintext: String, cipher: Cipher): EncryptedData
        fun decryptData(ciphertext: ByteArray, cipher: Cipher): String

        fun byteArrayToString(buf: ByteArray): String {
            return Base64.encodeToString(buf, Base64.DEFAULT)
        }
        fun stringToByteArray(s: String): ByteArray {
            return Base64.decode(s, Base64.DEFAULT)
        }

        fun extractEncryptedContent(source : String) : String {
            try {
                // When the separator is missing, indexOf gives -1 and substring throws, so the
                // catch yields "". For example, "abc || def" gives "abc".
                val data = source.substring(0,source.indexOf(" || "))
                // Strips spaces and control characters at both ends, such as a trailing newline
                // left by Base64.DEFAULT.
                return data.trim { it <= ' ' }
            } catch (e:Exception) {
                // problem extracting encrypted data: lets continuing decrypting anyway
            }
            return ""
        }

        fun extractIv(source : String) : String {
            try {
                // Uses lastIndexOf so the last separator wins, and adds 4 to skip the separator
                // itself. For "abc || def", the separator is at 3 and substring(7) gives "def".
                val separator = source.lastIndexOf(" || ")
                if (separator < 0) return ""
                val data = source.substring(separator + 4)
                return data.trim { it <= ' ' }
            } catch (e:Exception) {
                // problem extracting the IV: lets continuing decrypting anyway
            }
            return ""
        }
    }

    /**
     * Handles encryption and decryption
     */
    class CryptographyManagerImpl: CryptographyManager {

        private val KEY_SIZE = 256
        val ANDROID_KEYSTORE = "AndroidKeyStore"
        private val ENCRYPTION_BLOCK_MODE = "GCM"
        private val ENCRYPTION_BLOCK_MODE_CBC = "CBC"
        private val ENCRYPTION_PADDING = "NoPadding"
        private val ENCRYPTION_PADDING_PKCS7 = "PKCS7Padding"
        private val ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
        private val PURPOSE_ENCRYPT = KeyProperties.PURPOSE_ENCRYPT
        private val PURPOSE_DECRYPT = KeyProperties.PURPOSE_DECRYPT

        /**
         * If init fails, the alias is deleted and the method calls itself once with retry=false,
         * so a fresh key is generated. A second failure throws. Anything encrypted with the
         * deleted key can no longer be decrypted.
         */
        override fun getInitializedCipherForGenericEncryption(retry:Boolean, keyName: String): Cipher {
            val cipher = getCipherCBC()
            val secretKey = getOrCreateGenericSecretKey(keyName)

            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)

            try {
                // No IV is passed here, so the cipher generates one; encryptData reads it back
                // through cipher.iv.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            } catch (e: KeyPermanentlyInvalidatedException) {
                keyStore.deleteEntry(keyName)
                if(retry)
                    return getInitializedCipherForGenericEncryption(false, keyName)
                else throw Exception("Could not create the cipher for fingerprint authentication.", e)
            } catch(e: Exception) {
                keyStore.deleteEntry(keyName)
                if(retry)
                    return getInitializedCipherForGenericEncryption(false, keyName)
                else throw Exception("Could not create the cipher for fingerprint authentication.", e)
            }

            return cipher
        }

        /**
         * Only KeyPermanentlyInvalidatedException is caught, and it deletes the alias; any other
         * init failure propagates to the caller.
         */
        override fun getInitializedCipherForGenericDecryption(keyName: String, initializationVector: ByteArray): Cipher {
            val cipher = getCipherCBC()
            val secretKey = getOrCreateGenericSecretKey(keyName)
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // Takes the first 16 bytes, the AES block size that CBC needs for an IV. An array
            // shorter than 16 bytes throws IllegalArgumentException.
            val iv = IvParameterSpec(initializationVector, 0, 16 )
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv )
            }
            catch (e: KeyPermanentlyInvalidatedException) {
                keyStore.deleteEntry(keyName)
            }

            return cipher
        }

        private fun getCipherCBC(): Cipher {
            // Builds "AES/CBC/PKCS7Padding", which must match the block mode and padding the key
            // was generated with, or init rejects the key.
            val transformation = "$ENCRYPTION_ALGORITHM/$ENCRYPTION_BLOCK_MODE_CBC/$ENCRYPTION_PADDING_PKCS7"
            return Cipher.getInstance(transformation)
        }

        private fun getOrCreateGenericSecretKey(keyName: String): SecretKey {
            // If Secretkey was previously created for that keyName, then grab and return it.
            val keyStore =  KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null) // Keystore must be loaded before it can be accessed
            // Keystore entries have no password here, and getKey returns null when the alias does
            // not exist.
            val key = keyStore.getKey(keyName, null)
            if(key != null) {
                // An RSA key under this alias is removed so that an AES key can be generated in
                // its place. Any other algorithm is cast straight to SecretKey.
                if(key.algorithm == "RSA")
                    keyStore.deleteEntry(keyName) // keyname was used for RSA algorithm previously! Overwrite it since we use it now to store AES256
                else
                    return key as SecretKey
            }

            // The Keystore enforces these purposes, block modes and paddings, so this key only
            // works with the CBC/PKCS7 cipher above.
            val paramsBuilderCBC = KeyGenParameterSpec.Builder(
                keyName, PURPOSE_ENCRYPT or PURPOSE_DECRYPT)

            paramsBuilderCBC.apply {
                setBlockModes(ENCRYPTION_BLOCK_MODE_CBC)
                setEncryptionPaddings(ENCRYPTION_PADDING_PKCS7)
                setKeySize(KEY_SIZE)
            }

            val keyGenParams = paramsBuilderCBC.build()
            val keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE)
            keyGenerator.init(keyGenParams)
            return keyGenerator.generateKey()
        }

        override fun encryptData(plaintext: String, cipher: Cipher): EncryptedData {
            // PKCS7 pads up to the next 16-byte block. A 5-byte UTF-8 plaintext gives 16 bytes of
            // ciphertext, and a 16-byte plaintext gives 32.
            val ciphertext = cipher.doFinal(plaintext.toByteArray(charset("UTF-8")))
            // The IV must be stored next to the ciphertext, because decryption cannot rebuild it.
            return EncryptedData(ciphertext, cipher.iv)
        }

        override fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
            // Throws a padding exception when the key does not match the ciphertext.
            val plaintext = cipher.doFinal(ciphertext)
            return String(plaintext, charset("UTF-8"))
        }
    }
}
