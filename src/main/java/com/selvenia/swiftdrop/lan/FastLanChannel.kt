/*
 * Runs a mutually authenticated handshake over a pair of raw streams and returns a channel holding
 * the peer's identity and a pair of record streams. Each side sends a hello with its id, name,
 * long-term public key, a fresh P-256 ephemeral key, a random nonce and a purpose. The client
 * writes first, and the server answers with the client's purpose. Both sides then sign the shared
 * transcript with their role byte appended and verify the peer's signature. They derive
 * per-direction keys and prefixes from ECDH plus HKDF salted with the transcript hash, and a
 * role-byte exchange through the new record streams finishes the handshake.
 */
package com.selvenia.swiftdrop.lan

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Instances come only from connect; input and output wrap the RecordInput and RecordOutput built
 * there, so post-handshake traffic passes through them.
 */
internal class FastLanChannel private constructor(
    val isProbe: Boolean,
    val peerId: String,
    val peerName: String,
    val peerKey: ByteArray,
    val verificationCode: String,
    val input: DataInputStream,
    val output: DataOutputStream,
) {
    /**
     * Lowercase hex of the SHA-256 of the peer's long-term key, always 64 characters;
     * verificationCode renders the transcript hash in uppercase instead.
     */
    val fingerprint: String get() = sha256(peerKey).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        const val BLOCK_SIZE = 256 * 1024
        private const val MAGIC = "PeerHopper Fast LAN 1"
        /**
         * Upper bound for a hello blob, enforced by encode on send and by readBlob on receipt.
         */
        private const val MAX_HELLO = 1024
        private val random = SecureRandom()

        fun connect(
            incoming: InputStream,
            outgoing: OutputStream,
            client: Boolean,
            localId: String,
            localName: String,
            publicKey: ByteArray,
            sign: (ByteArray) -> ByteArray,
            probe: Boolean = false,
        ): FastLanChannel {
            // A new ephemeral pair is made on every call, so each session gets its own ECDH
            // secret.
            val localEphemeral = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val input = DataInputStream(incoming)
            val output = DataOutputStream(outgoing)
            val ownHello: ByteArray
            val peerHelloBytes: ByteArray
            // The client speaks first with purpose 2 for a probe or 1 otherwise, while the server
            // reads first and echoes that purpose; this order keeps the two peers from both
            // waiting to read.
            if (client) {
                ownHello = encodeHello(
                    localId, localName, publicKey, localEphemeral, if (probe) 2 else 1,
                )
                output.writeBlob(ownHello)
                output.flush()
                peerHelloBytes = input.readBlob(MAX_HELLO)
            } else {
                peerHelloBytes = input.readBlob(MAX_HELLO)
                ownHello = encodeHello(
                    localId,
                    localName,
                    publicKey,
                    localEphemeral,
                    decode(peerHelloBytes).purpose,
                )
                output.writeBlob(ownHello)
                output.flush()
            }

            val peerHello = decode(peerHelloBytes)
            // On the client this catches a server that answered with a different purpose; on the
            // server it holds because the purpose was copied.
            if (peerHello.purpose != decode(ownHello).purpose) throw IOException("Ogiltig sessionsavsikt")
            // Ordering the hellos by role rather than by which one is local makes both sides build
            // identical transcript bytes.
            val clientHello = if (client) ownHello else peerHelloBytes
            val serverHello = if (client) peerHelloBytes else ownHello
            val transcript = ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).use { stream ->
                    stream.writeUTF(MAGIC)
                    stream.writeBlob(clientHello)
                    stream.writeBlob(serverHello)
                }
            }.toByteArray()
            // Role byte: 1 for the client, 2 for the server
            val role = if (client) 1 else 2
            // Each side signs the transcript plus its own role byte and checks the peer's
            // signature against the opposite role, so a signature made as client does not verify
            // as server.
            output.writeBlob(sign(transcript + role.toByte()))
            output.flush()
            // 80 bytes is enough for a DER-encoded P-256 ECDSA signature, which is at most 72
            // bytes.
            val peerSignature = input.readBlob(80)
            // The signature is checked against the long-term key carried in the peer's own hello.
            val peerPublicKey = decodeKey(peerHello.identity)
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(peerPublicKey)
            verifier.update(transcript)
            verifier.update((if (client) 2 else 1).toByte())
            if (!verifier.verify(peerSignature)) throw IOException("Ogiltig enhetssignatur")

            val agreement = KeyAgreement.getInstance("ECDH").apply {
                init(localEphemeral.private)
                doPhase(decodeKey(peerHello.ephemeral), true)
            }
            val shared = agreement.generateSecret()
            val transcriptHash = sha256(transcript)
            // The 72 bytes are split into two 32-byte write keys (client 0..32, server 32..64) and
            // two 4-byte prefixes (client 64..68, server 68..72).
            val material = hkdf(
                secret = shared, salt = transcriptHash,
                info = MAGIC.toByteArray(), length = 72,
            )
            // The raw ECDH secret is zeroed once HKDF has consumed it, as the material is after
            // splitting.
            shared.fill(0)
            val clientWrite = material.copyOfRange(0, 32)
            val serverWrite = material.copyOfRange(32, 64)
            val clientPrefix = material.copyOfRange(64, 68)
            val serverPrefix = material.copyOfRange(68, 72)
            material.fill(0)
            // Each side reads with the peer's write key and prefix and writes with its own, so the
            // client's sender pairs with the server's receiver.
            val receiver = RecordInput(
                input,
                if (client) serverWrite else clientWrite,
                if (client) serverPrefix else clientPrefix,
                transcriptHash,
            )
            val sender = RecordOutput(
                output,
                if (client) clientWrite else serverWrite,
                if (client) clientPrefix else serverPrefix,
                transcriptHash,
            )
            // The first record carries the sender's role; reading anything other than the peer's
            // role aborts the handshake.
            sender.write(role)
            sender.flush()
            if (receiver.read() != if (client) 2 else 1) {
                throw IOException("Ogiltig sessionsbekräftelse")
            }
            return FastLanChannel(
                isProbe = peerHello.purpose == 2,
                peerId = peerHello.id,
                peerName = peerHello.name,
                peerKey = peerHello.identity,
                verificationCode = transcriptHash.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
                input = DataInputStream(receiver),
                output = DataOutputStream(sender),
            )
        }

        private fun encodeHello(
            localId: String,
            localName: String,
            publicKey: ByteArray,
            ephemeral: KeyPair,
            purpose: Int,
        ): ByteArray {
            val ephemeralKey = ephemeral.public.encoded
            val nonce = ByteArray(32).also(random::nextBytes)
            return Hello(localId, localName, publicKey, ephemeralKey, nonce, purpose).encode()
        }

        /**
         * The layout must match decode field for field: magic, id, name, length-prefixed identity
         * and ephemeral keys, 32 raw nonce bytes, then one purpose byte.
         */
        private fun Hello.encode(): ByteArray = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { stream ->
                stream.writeUTF(MAGIC)
                stream.writeUTF(id); stream.writeUTF(name)
                stream.writeBlob(identity); stream.writeBlob(ephemeral)
                stream.write(nonce); stream.writeByte(purpose)
            }
        }.toByteArray().also { require(it.size <= MAX_HELLO) }

        private fun decode(bytes: ByteArray): Hello =
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readUTF() != MAGIC) throw IOException("Uppdatera PeerHopper på båda enheterna")
                val id = input.readUTF()
                val name = input.readUTF()
                // The id and name must each be non-blank and at most 128 encoded bytes.
                if (id.isBlank() || id.toByteArray(Charsets.UTF_8).size > 128 ||
                    name.isBlank() || name.toByteArray().size > 128
                ) {
                    throw IOException("Ogiltig enhetsidentitet")
                }
                val identity = input.readBlob(128)
                val ephemeral = input.readBlob(128)
                // These calls only validate both keys as P-256; their results are discarded and
                // the raw bytes are kept.
                decodeKey(identity); decodeKey(ephemeral)
                val nonce = ByteArray(32).also(input::readFully)
                val purpose = input.readUnsignedByte()
                if (purpose !in 1..2) throw IOException("Ogiltig sessionsavsikt")
                // Trailing bytes after the purpose reject the hello, since a byte-array stream
                // reports exactly how much remains.
                if (input.available() != 0) throw IOException("Ogiltig sessionsheader")
                Hello(id, name, identity, ephemeral, nonce, purpose)
            }

        private fun decodeKey(bytes: ByteArray): ECPublicKey {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
                .let { it as? ECPublicKey ?: throw IOException("Ogiltig EC-nyckel") }
            val expected = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            // Comparing curve, generator, order and cofactor against P-256 rejects a key on any
            // other curve, even one that parses.
            if (key.params.curve != expected.curve || key.params.generator != expected.generator ||
                key.params.order != expected.order || key.params.cofactor != expected.cofactor
            ) {
                throw IOException("Endast P-256 stöds")
            }
            return key
        }

        private data class Hello(
            val id: String,
            val name: String,
            val identity: ByteArray,
            val ephemeral: ByteArray,
            val nonce: ByteArray,
            val purpose: Int,
        )

        /**
         * Writes the length as a 4-byte big-endian int followed by the bytes, which is the format
         * readBlob expects.
         */
        private fun DataOutputStream.writeBlob(bytes: ByteArray) {
            writeInt(bytes.size); write(bytes)
        }

        private fun DataInputStream.readBlob(maximum: Int): ByteArray {
            val length = readInt()
            // Zero, negative or over-limit lengths fail before anything is allocated.
            if (length !in 1..maximum) throw IOException("Ogiltig sessionslängd")
            return ByteArray(length).also(::readFully)
        }

        internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        internal fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
            // 255 blocks of 32 bytes is the most an 8-bit counter can produce.
            require(length in 1..255 * 32)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(salt, "HmacSHA256"))
            // Extract step: HMAC keyed with the salt over the secret gives the pseudorandom key
            // used for expansion.
            val pseudorandomKey = mac.doFinal(secret)
            mac.init(SecretKeySpec(pseudorandomKey, "HmacSHA256"))
            val output = ByteArrayOutputStream()
            var previous = ByteArray(0)
            var counter = 1
            // Each block is HMAC(previous block, info, counter); for length 72 the loop runs three
            // times, yields 96 bytes, and copyOf trims the result to 72.
            while (output.size() < length) {
                mac.update(previous); mac.update(info)
                previous = mac.doFinal(byteArrayOf(counter.toByte()))
                output.write(previous)
                counter++
            }
            pseudorandomKey.fill(0)
            return output.toByteArray().copyOf(length)
        }
    }
}
