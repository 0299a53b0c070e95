// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks (not part of the app).
// Makes the EC key pair and self-signed certificate DeviceIdentity asks for and keeps them in memory.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    private val stored = Collections.synchronizedMap(mutableMapOf<String, KeyStore.PrivateKeyEntry>())

    init {
        putService(object : Provider.Service(this, "KeyStore", "AndroidKeyStore", "stubs.KeyStore", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(stored)
        })
        putService(object : Provider.Service(this, "KeyPairGenerator", "EC", "stubs.KeyPairGenerator", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(stored)
        })
    }

    private class Store(private val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * The real AndroidKeyStore reports a creation date for a stored entry; this stub always
         * gives null.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The real AndroidKeyStore accepts imported key entries; here every write to the store
         * throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in")
    }

    private class Generator(private val entries: MutableMap<String, KeyStore.PrivateKeyEntry>) : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            // The key is an ordinary software key: unlike a real AndroidKeyStore key, its private
            // part can be exported, and the spec's purposes and digests are never enforced.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val name = X500Name.getInstance(spec.certificateSubject.encoded)
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(spec.certificateSerialNumber))
                setSignature(algorithm)
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(spec.certificateNotBefore))
                setEndDate(Time(spec.certificateNotAfter))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(pair.private)
                update(tbs.encoded)
                sign()
            }
            val der = org.bouncycastle.asn1.x509.Certificate(tbs, algorithm, DERBitString(signature)).encoded
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(certificate))
            return pair
        }
    }

    companion object {
        /** Puts a fresh stand-in (an empty key store, like a new install) last in the list, as Android does. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
