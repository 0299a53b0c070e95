/*
 * Frames the hello sent over an established TLS socket and turns the peer's certificate into a
 * PeerSecurity. writeHello and readHello share one layout, and the command byte tells a client
 * hello from a server hello, so each reader rejects the wrong role. Strings are length-prefixed
 * UTF-8, bounded on both sides, and any mismatch ends in ProtocolException.
 */
package com.selvenia.swiftdrop.transfer

import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket

internal object SecureSessionProtocol {
    /**
     * readHello rejects any version but this exact value.
     */
    const val VERSION = 2

    const val TRUST_ACCEPT: Byte = 1
    const val TRUST_REJECT: Byte = 2

    private const val COMMAND_CLIENT_HELLO: Byte = 1
    private const val COMMAND_SERVER_HELLO: Byte = 2
    /**
     * Limits count UTF-8 bytes, not characters, and apply on both write and read.
     */
    private const val MAX_DISCOVERY_ID_BYTES = 128
    private const val MAX_DEVICE_NAME_BYTES = 128

    private val magic = "SWIFTDROP-TLS".toByteArray(Charsets.US_ASCII)

    fun writeClientHello(output: DataOutputStream, hello: SecureHello) =
        writeHello(output, COMMAND_CLIENT_HELLO, hello)

    fun readClientHello(input: DataInputStream): SecureHello =
        readHello(input, COMMAND_CLIENT_HELLO)

    fun writeServerHello(output: DataOutputStream, hello: SecureHello) =
        writeHello(output, COMMAND_SERVER_HELLO, hello)

    fun readServerHello(input: DataInputStream): SecureHello =
        readHello(input, COMMAND_SERVER_HELLO)

    fun peerSecurity(
        socket: SSLSocket,
        hello: SecureHello,
        identity: DeviceIdentity,
        trustedDevices: TrustedDeviceStore,
    ): PeerSecurity {
        // singleOrNull yields null for zero or several certificates and as? for a non-X509 one, so
        // only one X509 certificate passes.
        val peerCertificate = socket.session.peerCertificates.singleOrNull() as? X509Certificate
            ?: throw ProtocolException("TLS-motparten saknar giltig SwiftDrop-identitet")
        val fingerprint = DeviceIdentity.fingerprint(peerCertificate)
        // Trust is looked up by the claimed discovery id together with the certificate
        // fingerprint.
        val trustState = trustedDevices.trustState(hello.discoveryId, fingerprint)
        // Derived from the local public key, then the peer's, both in encoded form.
        val verificationCode = DeviceIdentity.verificationCode(
            identity.certificate.publicKey.encoded,
            peerCertificate.publicKey.encoded,
        )
        return PeerSecurity(hello, peerCertificate, fingerprint, trustState, verificationCode)
    }

    // Hello layout: magic, version, command byte, then length-prefixed discovery id and device name.
    private fun writeHello(output: DataOutputStream, command: Byte, hello: SecureHello) {
        output.write(magic)
        output.writeInt(VERSION)
        output.writeByte(command.toInt())
        output.writeSecureString(hello.discoveryId, MAX_DISCOVERY_ID_BYTES)
        output.writeSecureString(hello.deviceName, MAX_DEVICE_NAME_BYTES)
        // Flush so the whole hello goes out now instead of waiting in a buffer.
        output.flush()
    }

    private fun readHello(input: DataInputStream, expectedCommand: Byte): SecureHello {
        // readFully blocks until every magic byte arrives, or throws EOFException if the stream
        // ends first.
        val actualMagic = ByteArray(magic.size).also(input::readFully)
        if (!actualMagic.contentEquals(magic)) throw ProtocolException("Motparten använder inte säkra SwiftDrop-protokollet")
        val version = input.readInt()
        if (version != VERSION) throw ProtocolException("Inkompatibel säkerhetsversion ($version), kräver $VERSION")
        // A server hello arriving where a client hello is expected fails here, and the reverse.
        if (input.readByte() != expectedCommand) throw ProtocolException("Ogiltig säkerhetshälsning")
        val discoveryId = input.readSecureString(MAX_DISCOVERY_ID_BYTES)
        val deviceName = input.readSecureString(MAX_DEVICE_NAME_BYTES)
        // Length checks let whitespace-only values through; isBlank rejects them.
        if (discoveryId.isBlank() || deviceName.isBlank()) throw ProtocolException("Tom enhetsidentitet")
        return SecureHello(discoveryId, deviceName)
    }
}

private fun DataOutputStream.writeSecureString(value: String, maxBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Empty values fail too, like the reader's range; 43 three-byte characters make 129 bytes and
    // exceed 128.
    if (bytes.size !in 1..maxBytes) throw ProtocolException("Säkerhetsmetadata är för lång")
    writeInt(bytes.size)
    write(bytes)
}

private fun DataInputStream.readSecureString(maxBytes: Int): String {
    val length = readInt()
    // The length is checked before allocating, so a corrupt or negative prefix never sizes the
    // array.
    if (length !in 1..maxBytes) throw ProtocolException("Ogiltig säkerhetsmetadata")
    val bytes = ByteArray(length)
    readFully(bytes)
    // Malformed UTF-8 decodes to replacement characters rather than throwing.
    return String(bytes, Charsets.UTF_8)
}
