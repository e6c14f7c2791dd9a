// Stand-in for the device's AndroidKeyStore (part of Android; Robolectric has none): a JCA provider named
// "AndroidKeyStore" with its key store and its AES key generator, keys held in memory for the life of the process.
// Only what the app's AndroidCredentialStorage and androidx.security.crypto's MasterKey call: load, containsAlias,
// getKey, deleteEntry, and AES keys generated from a KeyGenParameterSpec under its alias. A key is a plain AES key,
// so the platform's own AES/GCM cipher works with it. KeystoreHostApplication installs it before the app starts.
package stubs.keystore

import android.app.Application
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

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore") {
    init {
        putService(service("KeyStore", NAME) { MemoryKeyStore() })
        putService(service("KeyGenerator", "AES") { AesKeyGenerator() })
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        object : Service(this, type, algorithm, "stubs.keystore.$type$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider (again, when one from another class loader is registered). */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass === AndroidKeyStoreProvider::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    /** The key store: secret keys by alias. */
    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore's KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore's KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates here")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the AndroidKeyStore is not stored to a stream")
    }

    /** AES keys made from a KeyGenParameterSpec and kept under its alias. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("AndroidKeyStore wants a KeyGenParameterSpec")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec (its alias)")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("KeyGenerator not initialized")
            val bits = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}

/**
 * The application Robolectric runs the app in (src/test/resources/robolectric.properties names it). The app's
 * manifest names no application class; this one only makes the device's AndroidKeyStore present before the app
 * starts, as it is on a device.
 */
class KeystoreHostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        super.onCreate()
    }
}
