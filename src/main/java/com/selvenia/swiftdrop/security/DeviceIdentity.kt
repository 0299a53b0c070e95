/*
 * Keeps this device's long-lived EC P-256 signing key in the Android Keystore, generating it with
 * a self-signed certificate the first time, and uses it for TLS and for session signatures. The
 * loaded entry feeds an SSLContext built from IdentityKeyManager and PairingTrustManager. The
 * configure methods then narrow each socket to TLS 1.2/1.3 and an allow-list of AEAD suites. The
 * companion supplies the values peers compare: a public-key fingerprint and a pairing verification
 * code that both sides compute identically.
 */
package com.selvenia.swiftdrop.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.security.auth.x500.X500Principal

class DeviceIdentity(
    context: Context,
    private val keyAlias: String = DEFAULT_KEY_ALIAS
) {
    /**
     * Runs during construction, so creating a DeviceIdentity may access the keystore and generate
     * a key; certificate, fingerprint and sslContext all depend on it.
     */
    private val entry = loadOrCreateEntry()
    val certificate = entry.certificate as X509Certificate
    val fingerprint = fingerprint(certificate)

    val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(arrayOf(IdentityKeyManager(entry)), arrayOf<TrustManager>(PairingTrustManager()), SecureRandom())
    }

    val publicKeyBytes: ByteArray get() = certificate.publicKey.encoded

    fun signSession(message: ByteArray): ByteArray {
        // Each call uses a fresh Signature object; the result is a DER-encoded ECDSA signature
        // over the SHA-256 hash of message.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        signature.update(message)
        return signature.sign()
    }

    fun configure(socket: SSLSocket) {
        socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        socket.enabledCipherSuites = secureCipherSuites(socket.supportedCipherSuites)
    }

    fun configure(socket: SSLServerSocket) {
        socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        socket.enabledCipherSuites = secureCipherSuites(socket.supportedCipherSuites)
        // Only the server side demands a client certificate, which makes both peers present their
        // identity.
        socket.needClientAuth = true
    }

    private fun loadOrCreateEntry(): KeyStore.PrivateKeyEntry {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }

        // Reached only when no private-key entry is stored under keyAlias, so an existing key is
        // reused across runs.
        val now = System.currentTimeMillis()
        KeyPairGenerator.getInstance("EC", ANDROID_KEYSTORE).apply {
            // The serial is a random non-negative 160-bit value plus one, so it is always
            // positive. notBefore is set a day back so a peer whose clock lags still accepts the
            // certificate. Validity runs 7300 days from now.
            initialize(
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests("NONE", "SHA-256", "SHA-384", "SHA-512")
                    .setCertificateSubject(X500Principal("CN=SwiftDrop Device"))
                    .setCertificateSerialNumber(BigInteger(160, SecureRandom()).abs().add(BigInteger.ONE))
                    .setCertificateNotBefore(Date(now - ONE_DAY_MS))
                    .setCertificateNotAfter(Date(now + CERTIFICATE_VALIDITY_MS))
                    .build()
            )
            generateKeyPair()
        }
        // The keystore is reloaded and the entry is read back, so the returned entry is the one
        // that generation stored.
        keyStore.load(null)
        return keyStore.getEntry(keyAlias, null) as KeyStore.PrivateKeyEntry
    }

    companion object {
        const val DEFAULT_KEY_ALIAS = "swiftdrop_device_identity_v2"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val ONE_DAY_MS = 86_400_000L
        private const val CERTIFICATE_VALIDITY_MS = 630_720_000_000L
        /**
         * Three TLS 1.3 suites plus two ECDHE_ECDSA GCM suites for TLS 1.2, the latter matching
         * the EC identity key.
         */
        private val allowedCipherSuites = setOf(
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"
        )

        /**
         * Hashes only the encoded public key, giving 64 lowercase hex characters that stay the
         * same for any certificate carrying that key.
         */
        fun fingerprint(certificate: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
                .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

        fun verificationCode(firstPublicKey: ByteArray, secondPublicKey: ByteArray): String {
            // Sorting the keys makes the code independent of argument order, so both peers derive
            // the same string.
            val ordered = if (firstPublicKey compareUnsigned secondPublicKey <= 0) {
                firstPublicKey to secondPublicKey
            } else {
                secondPublicKey to firstPublicKey
            }
            val digest = MessageDigest.getInstance("SHA-256").run {
                update("SwiftDrop pairing v2".toByteArray())
                // Length prefixes keep the hash input unambiguous; without them, keys 01 02 and 03
                // would hash the same as 01 and 02 03.
                update(ordered.first.size.to4Bytes())
                update(ordered.first)
                update(ordered.second.size.to4Bytes())
                update(ordered.second)
                digest()
            }
            // Uppercase hex, 64 characters.
            return digest.joinToString(separator = "") { "%02X".format(Locale.ROOT, it.toInt() and 0xff) }
        }

        private fun secureCipherSuites(supported: Array<String>): Array<String> {
            val enabled = supported.filter(allowedCipherSuites::contains).toTypedArray()
            // Throws IllegalArgumentException when none of the supported suites is on the
            // allow-list.
            require(enabled.isNotEmpty()) { "Enheten saknar en kompatibel säker TLS-svit" }
            return enabled
        }

        /**
         * Compares bytes as values 0 to 255, so 0x80 sorts after 0x7F; when one array is a prefix
         * of the other, the shorter one sorts first.
         */
        private infix fun ByteArray.compareUnsigned(other: ByteArray): Int {
            val shared = minOf(size, other.size)
            for (index in 0 until shared) {
                val difference = (this[index].toInt() and 0xff) - (other[index].toInt() and 0xff)
                if (difference != 0) return difference
            }
            return size - other.size
        }

        /**
         * Big-endian encoding; for example, 91 becomes 00 00 00 5B.
         */
        private fun Int.to4Bytes(): ByteArray = byteArrayOf(
            (this ushr 24).toByte(),
            (this ushr 16).toByte(),
            (this ushr 8).toByte(),
            toByte()
        )
    }
}
