// Stand-in for the device's Android keystore, which Robolectric lacks: a java.security.Provider
// named "AndroidKeyStore" with the KeyStore and the AES KeyGenerator that CryptographyManagerImpl
// asks for. Keys live in memory for the life of the JVM.
package it.privodex.stubs

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun register() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
    }

    private class KeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = Generator()
            })
        }
    }

    /** Generates the key that KeyGenParameterSpec describes and keeps it under its alias. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        /**
         * Only the alias and the key size are read from the spec, and the key is plain bytes that
         * the Store hands back with its material. The Android keystore instead keeps key material
         * out of the app and enforces the spec's purposes, modes, padding and authentication
         * rules.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val bytes = ByteArray(spec.keySize / 8).also { random.nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    /** The keys by alias; entries need no password and have no certificates. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation date here, unlike the Android keystore, which gives the date the entry was
         * made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
