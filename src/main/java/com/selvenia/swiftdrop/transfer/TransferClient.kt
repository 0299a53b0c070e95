/*
 * Sends a list of files to one peer, either over a direct LAN socket or through an internet relay
 * tunnel wrapped in TLS, and runs each transfer as a coroutine on an IO scope. Both public entry
 * points give startSend a connect lambda. startSend then authenticates the peer, writes the offer,
 * waits for accept or reject, and streams every file as length-prefixed chunks followed by a
 * completion command and one final status byte. Progress, verification prompts and trust changes
 * go out through Listener, and the user's answers come back through respondToVerification, which
 * completes deferreds held in verificationDecisions. The live socket, relay and source stream are
 * kept in volatile fields so that cancelTransfer can close them from another thread and unblock
 * pending I/O.
 */
package com.selvenia.swiftdrop.transfer

import android.content.ContentResolver
import android.content.Context

import com.selvenia.swiftdrop.discovery.SwiftDropDevice
import com.selvenia.swiftdrop.lan.FastLanChannel
import com.selvenia.swiftdrop.lan.authenticate
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustState
import com.selvenia.swiftdrop.security.TrustedDevice
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.transport.InternetConnection
import com.selvenia.swiftdrop.transport.InternetConnections
import com.selvenia.swiftdrop.transport.InternetRelayConnection
import com.selvenia.swiftdrop.transport.RelayCredentials

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * lanTrust defaults to trustedDevices, so the FastLan path and the TLS path share one trust store
 * unless a separate store is passed in.
 */
class TransferClient(
    private val contentResolver: ContentResolver,
    private val identity: DeviceIdentity,
    private val trustedDevices: TrustedDeviceStore,
    private val localDiscoveryId: String,
    private val localDeviceName: String,
    private val listener: Listener,
    private val lanTrust: TrustedDeviceStore = trustedDevices
) {
    /**
     * Every callback is invoked from the transfer coroutine on Dispatchers.IO, not from the
     * caller's thread.
     */
    interface Listener {
        fun onProgress(progress: TransferProgress)
        fun onTransferEnded() = Unit
        fun onVerificationRequired(request: VerificationRequest)
        fun onTrustChanged(discoveryId: String)
    }

    /**
     * SupervisorJob keeps a failed transfer from cancelling the scope, so later sends can still
     * launch; only close() cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Checked by startSend to refuse overlapping transfers, and by connect and the error handler
     * to tell cancellation apart from real failures.
     */
    private var activeJob: Job? = null
    /**
     * Maps a VerificationRequest id to the decision awaited by the transfer coroutine; entries are
     * completed by respondToVerification or, with false, by cancelTransfer.
     */
    private val verificationDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Written by the transfer coroutine and read by cancelTransfer on another thread; closing
     * these makes blocked reads and writes fail so the job can finish.
     */
    @Volatile private var activeSocket: Socket? = null
    @Volatile private var activeRelay: InternetConnection? = null
    @Volatile private var activeSource: InputStream? = null

    fun send(
        recipient: SwiftDropDevice,
        files: List<OutgoingFile>
    ) {
        // Thrown synchronously to the caller before any job is launched, so no progress or
        // onTransferEnded callback follows.
        require(recipient.fastLan) { "Uppdatera PeerHopper på båda enheterna" }
        // The payload phase uses IO_TIMEOUT_MS, and the relay half of the pair is null because
        // this is a direct socket.
        startSend(recipient.name, recipient.id, files, SwiftDropProtocol.IO_TIMEOUT_MS) {
            connect(recipient) to null
        }
    }

    fun sendOverInternet(
        context: Context,
        recipientName: String,
        credentials: RelayCredentials,
        files: List<OutgoingFile>
    ) {
        // No discovery id is expected here: the socket comes back as an SSLSocket, so startSend
        // takes the hello-exchange branch, where trust comes from peerSecurity and the store
        // rather than from expectedDiscoveryId.
        startSend(recipientName, null, files, InternetRelayConnection.INNER_SOCKET_TIMEOUT_MS) {
            val connection = InternetConnections.forSender(context, credentials)
            // Stored before the TLS handshake so that cancelTransfer can close the relay while the
            // handshake is blocked.
            activeRelay = connection
            activeSocket = connection.socket
            try {
                // The TLS socket is layered over the relay socket with autoClose set to true, so
                // closing it also closes the underlying relay socket.
                val tls = identity.sslContext.socketFactory.createSocket(
                    connection.socket,
                    "swiftdrop-peer",
                    0,
                    true
                ) as SSLSocket
                tls.useClientMode = true
                identity.configure(tls)
                tls.soTimeout = InternetRelayConnection.INNER_SOCKET_TIMEOUT_MS
                tls.startHandshake()
                tls to connection
            } catch (e: Throwable) {
                connection.close()
                throw e
            }
        }
    }

    private fun startSend(
        recipientName: String,
        expectedDiscoveryId: String?,
        files: List<OutgoingFile>,
        socketTimeoutMs: Int,
        connect: suspend () -> Pair<Socket, InternetConnection?>
    ) {
        // A call made while a transfer is still active returns silently, and no callback reports
        // that it was dropped.
        if (activeJob?.isActive == true) return
        val metadata = TransferOfferMetadata(localDeviceName, files.map { it.metadata })
        activeJob = scope.launch {
            try {
                // Validation runs inside the job, so an invalid offer is reported as ERROR
                // progress instead of being thrown to the caller.
                SwiftDropProtocol.validateOffer(metadata)
                val (socket, relay) = connect()
                activeRelay = relay
                activeSocket = socket
                // use closes the socket on every exit; for a relay this also tears down the
                // layered TLS connection.
                socket.use {
                    ensureActive()
                    // While authenticating and waiting for acceptance, the timeout is at least 65
                    // s, because a person may take that long to decide. For example, a relay
                    // timeout below 65_000 is raised to 65_000 here, and then restored at
                    // acceptance.
                    socket.soTimeout = maxOf(65_000, socketTimeoutMs)
                    // Plain sockets get a FastLan channel; TLS sockets use the secure hello exchange
                    val transportChannel = if (socket !is SSLSocket) {
                        FastLanChannel.connect(
                            socket.inputStream,
                            socket.outputStream,
                            client = true,
                            localId = localDiscoveryId,
                            localName = localDeviceName,
                            publicKey = identity.publicKeyBytes,
                            sign = identity::signSessionRef
                        )
                    } else {
                        null
                    }
                    // FastLan provides its own framed streams; TLS gets buffered data streams
                    // directly over the socket.
                    val output = transportChannel?.output ?: DataOutputStream(BufferedOutputStream(socket.outputStream))
                    val input = transportChannel?.input ?: DataInputStream(BufferedInputStream(socket.inputStream))
                    if (transportChannel != null) {
                        // Checks the peer against lanTrust and the discovered device's id, sending
                        // any user prompt through verifyLanPeer.
                        transportChannel.authenticate(
                            lanTrust,
                            expectedDiscoveryId,
                            ::verifyLanPeer,
                            listener::onTrustChanged
                        )
                    } else {
                        // The client writes its hello first and only then reads the server hello,
                        // so this order has to match the receiving side.
                        SecureSessionProtocol.writeClientHello(
                            output,
                            SecureHello(localDiscoveryId, localDeviceName)
                        )
                        authenticatePeer(socket as SSLSocket, input, output, SecureSessionProtocol.readServerHello(input))
                    }
                    SwiftDropProtocol.writeOffer(output, metadata)
                    // The streams are buffered, so without this flush the offer could stay local
                    // and the readByte below would block until the timeout.
                    output.flush()

                    listener.onProgress(TransferProgress(TransferStatus.WAITING_FOR_ACCEPTANCE, totalBytes = metadata.totalBytes))
                    // Blocks until the receiver decides, bounded by the raised socket timeout.
                    val response = input.readByte()
                    when (response) {
                        // Offer accepted
                        SwiftDropProtocol.RESPONSE_ACCEPT -> {
                            socket.soTimeout = socketTimeoutMs
                            relay?.diagnostics?.markPayloadStart()
                            var sent = 0L
                            // The buffer matches the transport's chunk limit, so a length prefix
                            // never exceeds what the receiver accepts for that transport.
                            val buffer = ByteArray(if (transportChannel != null) FastLanChannel.BLOCK_SIZE else SwiftDropProtocol.MAX_CHUNK_SIZE)
                            val progressGate = ProgressGate()
                            files.forEachIndexed { index, file ->
                                output.writeByte(SwiftDropProtocol.COMMAND_FILE.toInt())
                                output.writeInt(index)
                                val source = contentResolver.openInputStream(file.uri)
                                    ?: throw IllegalStateException("Kunde inte öppna ${file.metadata.name}")
                                // Kept so that cancelTransfer can close the stream and break a
                                // blocked read from the content provider.
                                activeSource = source
                                var bytesForFile = 0L
                                source.use {
                                    while (true) {
                                        ensureActive()
                                        val read = source.read(buffer)
                                        if (read < 0) break
                                        // Zero-byte reads are skipped because a zero length
                                        // written on the wire would end the file.
                                        if (read == 0) continue
                                        bytesForFile += read
                                        if (bytesForFile > SwiftDropProtocol.MAX_FILE_SIZE) {
                                            throw ProtocolException("Filen överskrider tillåten storlek")
                                        }
                                        // A negative declared size means unknown, and then only
                                        // MAX_FILE_SIZE applies. For example, with a declared size
                                        // of 100 and reads of 64 then 64, the second read reaches
                                        // 128 and throws before those bytes are sent.
                                        if (file.metadata.size >= 0 && bytesForFile > file.metadata.size) {
                                            throw ProtocolException("Filen är större än deklarerad storlek")
                                        }
                                        // Each chunk is length-prefixed
                                        output.writeInt(read)
                                        output.write(buffer, 0, read)
                                        relay?.diagnostics?.add("app_out_bytes", read.toLong())
                                        sent += read
                                        if (progressGate.due()) {
                                            listener.onProgress(
                                                TransferProgress(
                                                    status = TransferStatus.TRANSFERRING,
                                                    currentFileName = file.metadata.name,
                                                    transferredBytes = sent,
                                                    totalBytes = metadata.totalBytes
                                                )
                                            )
                                        }
                                    }
                                }
                                // This catches a file that shrank: with 100 declared and 80 read,
                                // the error is thrown before the zero terminator, so the receiver
                                // never sees the file end.
                                if (file.metadata.size >= 0 && bytesForFile != file.metadata.size) {
                                    throw ProtocolException("Filen ändrades under överföringen")
                                }
                                // A zero-length chunk ends the file
                                output.writeInt(0)
                                output.flush()
                            }
                            // After the last file, one COMPLETE command is sent and exactly one
                            // status byte is expected back.
                            output.writeByte(SwiftDropProtocol.COMMAND_COMPLETE.toInt())
                            output.flush()
                            when (input.readByte()) {
                                SwiftDropProtocol.RESPONSE_SUCCESS -> {
                                    relay?.diagnostics?.markComplete()
                                    listener.onProgress(
                                        TransferProgress(
                                            status = TransferStatus.SUCCESS,
                                            transferredBytes = sent,
                                            totalBytes = metadata.totalBytes ?: sent
                                        )
                                    )
                                }
                                SwiftDropProtocol.RESPONSE_ERROR -> throw ProtocolException(SwiftDropProtocol.readMessage(input))
                                else -> throw ProtocolException("Ogiltig slutbekräftelse")
                            }
                        }

                        // Offer rejected
                        SwiftDropProtocol.RESPONSE_REJECT -> {
                            // A rejection carries a reason message and ends the job normally,
                            // without an exception.
                            val message = SwiftDropProtocol.readMessage(input)
                            listener.onProgress(
                                TransferProgress(
                                    status = TransferStatus.REJECTED,
                                    totalBytes = metadata.totalBytes,
                                    message = message
                                )
                            )
                        }

                        else -> throw ProtocolException("Ogiltigt svar från mottagaren")
                    }
                }
            } catch (_: CancellationException) {
                // This is also reached when verification times out, because
                // TimeoutCancellationException is a CancellationException.
                activeRelay?.diagnostics?.markCancelled()
                listener.onProgress(TransferProgress(TransferStatus.CANCELLED))
            } catch (error: Exception) {
                activeRelay?.diagnostics?.markFailure(error)
                // Closing the socket from cancelTransfer usually surfaces as an IOException rather
                // than a CancellationException, so the job's cancelled flag decides whether the
                // report says CANCELLED or ERROR.
                val status = if (activeJob?.isCancelled == true) TransferStatus.CANCELLED else TransferStatus.ERROR
                listener.onProgress(
                    TransferProgress(
                        status = status,
                        message = when (error) {
                            is SSLException -> "Säker TLS-anslutning kunde inte upprättas"
                            is GeneralSecurityException -> "Överföringen kunde inte verifieras och avbröts"
                            else -> error.message ?: "Överföringen misslyckades"
                        }
                    )
                )
            } finally {
                // The socket itself was closed by use; only the source stream and relay are
                // released here, and onTransferEnded fires on every exit path.
                runCatching { activeSource?.close() }
                activeSource = null
                activeRelay?.close()
                activeRelay = null
                activeSocket = null
                listener.onTransferEnded()
            }
        }
    }

    /**
     * Pending decisions are completed with false first, so an awaiting verification ends as a
     * rejection; resources are then closed to unblock I/O. Any thread may call this.
     */
    fun cancelTransfer() {
        verificationDecisions.values.forEach { it.complete(false) }
        verificationDecisions.clear()
        activeJob?.cancel()
        activeSocket?.let { socket -> runCatching { socket.close() } }
        activeSource?.let { source -> runCatching { source.close() } }
        activeRelay?.let { relay -> runCatching { relay.close() } }
        activeSocket = null
        activeRelay = null
    }

    /**
     * Cancels the scope as well, so no further job runs on this client.
     */
    fun close() {
        cancelTransfer()
        scope.cancel()
    }

    /**
     * Tries each host address in order and returns the first socket that connects. The last error
     * is rethrown, or an IllegalStateException if the list is empty.
     */
    private fun connect(recipient: SwiftDropDevice): Socket {
        var lastError: Exception? = null
        recipient.hostAddresses.forEach { host ->
            val socket = Socket()
            activeSocket = socket
            try {
                socket.tcpNoDelay = true
                // The buffer sizes are set before connect, because the receive buffer affects the
                // TCP window negotiated during the handshake.
                socket.sendBufferSize = 512 * 1024
                socket.receiveBufferSize = 512 * 1024
                socket.connect(InetSocketAddress(InetAddress.getByName(host), recipient.port), SwiftDropProtocol.CONNECT_TIMEOUT_MS)
                socket.soTimeout = SwiftDropProtocol.IO_TIMEOUT_MS
                return socket
            } catch (error: Exception) {
                lastError = error
                runCatching { socket.close() }
                // Stops trying the remaining addresses once the transfer has been cancelled.
                if (activeJob?.isCancelled == true) throw error
            }
        }
        throw lastError ?: IllegalStateException("Mottagaren saknar en användbar nätverksadress")
    }

    /**
     * The entry is removed before completing it, so an unknown or already answered id is ignored.
     */
    fun respondToVerification(requestId: String, trust: Boolean) {
        verificationDecisions.remove(requestId)?.complete(trust)
    }

    private suspend fun authenticatePeer(
        socket: SSLSocket,
        input: DataInputStream,
        output: DataOutputStream,
        peerHello: SecureHello
    ) {
        // Works out the trust state, fingerprint and verification code for the peer from the TLS
        // session, its hello, the local identity and the trust store.
        val peerSecurity = SecureSessionProtocol.peerSecurity(socket, peerHello, identity, trustedDevices)
        val accepted = if (peerSecurity.trustState == TrustState.TRUSTED) {
            true
        } else {
            val request = VerificationRequest(
                peerName = peerSecurity.hello.deviceName,
                peerDiscoveryId = peerSecurity.hello.discoveryId,
                publicKeyFingerprint = peerSecurity.fingerprint,
                verificationCode = peerSecurity.verificationCode,
                identityChanged = peerSecurity.trustState == TrustState.IDENTITY_CHANGED
            )
            val decision = CompletableDeferred<Boolean>()
            verificationDecisions[request.id] = decision
            listener.onVerificationRequired(request)
            try {
                // Resolves to the user's choice, or to false after cancelTransfer; a timeout
                // throws and ends the transfer as cancelled.
                withTimeout(SwiftDropProtocol.DECISION_TIMEOUT_MS) { decision.await() }
            } finally {
                verificationDecisions.remove(request.id)
            }
        }
        // Both sides exchange their decision: 1 accepts, 2 rejects
        output.writeByte((if (accepted) SecureSessionProtocol.TRUST_ACCEPT else SecureSessionProtocol.TRUST_REJECT).toInt())
        output.flush()
        // Both sides write before reading, so neither waits on the other; any byte other than
        // TRUST_ACCEPT counts as a rejection.
        val peerAccepted = input.readByte() == SecureSessionProtocol.TRUST_ACCEPT
        if (!accepted || !peerAccepted) throw ProtocolException("Enhetsverifieringen avbröts eller avvisades")
        // A peer that was unknown or whose identity changed is saved with its new fingerprint only
        // after both sides have accepted, and then the listener is told.
        if (peerSecurity.trustState != TrustState.TRUSTED) {
            trustedDevices.trust(
                TrustedDevice(
                    peerSecurity.hello.discoveryId,
                    peerSecurity.hello.deviceName,
                    peerSecurity.fingerprint
                )
            )
            listener.onTrustChanged(peerSecurity.hello.discoveryId)
        }
    }

    /**
     * Passed to FastLanChannel.authenticate as its prompt and uses the same deferred pattern: it
     * returns the user's choice, returns false after cancelTransfer, and throws on timeout.
     */
    private suspend fun verifyLanPeer(request: VerificationRequest): Boolean {
        val decision = CompletableDeferred<Boolean>()
        verificationDecisions[request.id] = decision
        listener.onVerificationRequired(request)
        return try {
            withTimeout(SwiftDropProtocol.DECISION_TIMEOUT_MS) { decision.await() }
        } finally {
            verificationDecisions.remove(request.id)
        }
    }
}
