/*
 * Receives incoming file transfers on two kinds of listener: a plain socket that runs a
 * FastLanChannel handshake, and a TLS socket with its own hello and trust exchange. Each accepted
 * connection takes one of a fixed number of slots and runs handleClient. handleClient
 * authenticates the peer and reads the offer. It then waits for the user's decision unless the
 * peer is already trusted, streams the files into a ReceivedFileStore session and commits it. Only
 * one connection at a time may own a transfer, which an atomic flag enforces. User decisions pass
 * through CompletableDeferred maps filled by respond and respondToVerification, and a generation
 * counter lets pauseListening retire listeners started earlier.
 */
package com.selvenia.swiftdrop.transfer

import android.content.Context
import com.selvenia.swiftdrop.discovery.NsdPeerDiscovery
import com.selvenia.swiftdrop.lan.FastLanChannel
import com.selvenia.swiftdrop.lan.authenticate
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustState
import com.selvenia.swiftdrop.security.TrustedDevice
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.transport.InternetRelayConnection
import com.selvenia.swiftdrop.transport.InternetTransferDiagnostics
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Only an already trusted peer has its transfer accepted without asking the user. */
fun shouldAutoAcceptTransfer(peerTrustState: TrustState): Boolean =
    peerTrustState == TrustState.TRUSTED

/** Loopback peers get a longer socket timeout than remote ones. */
fun transferSocketTimeoutMs(peerAddress: InetAddress): Int =
    if (peerAddress.isLoopbackAddress) InternetRelayConnection.INNER_SOCKET_TIMEOUT_MS else SwiftDropProtocol.IO_TIMEOUT_MS

/**
 * lanTrust defaults to the same store as trustedDevices, and lanPort defaults to the discovery
 * fast-LAN port; port is the TLS listening port.
 */
class TransferServer(
    context: Context,
    private val port: Int,
    internal val identity: DeviceIdentity,
    private val trustedDevices: TrustedDeviceStore,
    private val localDiscoveryId: String,
    private val localDeviceName: String,
    internal val listener: Listener,
    private val lanTrust: TrustedDeviceStore = trustedDevices,
    private val lanPort: Int = NsdPeerDiscovery.FAST_LAN_PORT,
) {
    /**
     * The overloads of onSessionStarted chain from the most specific to the no-argument one, which
     * returns true, so an implementer overrides only the form it needs; returning false makes
     * handleClient drop the connection. onSessionEnded chains the same way.
     */
    interface Listener {
        suspend fun onSessionStarted(): Boolean = true
        suspend fun onSessionStarted(isLan: Boolean): Boolean = onSessionStarted()
        suspend fun onSessionStarted(sessionId: String, isLan: Boolean): Boolean =
            onSessionStarted(isLan)
        fun onSessionEnded(sessionId: String) = onSessionEnded()
        fun onSessionEnded() = Unit
        fun onIncomingOffer(offer: IncomingTransferOffer, autoAccepted: Boolean)
        fun onListeningChanged(isListening: Boolean)
        fun onReceiveProgress(offer: IncomingTransferOffer, progress: TransferProgress)
        fun onReceiveCompleted(offer: IncomingTransferOffer, files: List<ReceivedFile>)
        fun onReceiveError(offer: IncomingTransferOffer?, message: String)
        fun onVerificationRequired(request: VerificationRequest)
        fun onTrustChanged(discoveryId: String)
    }

    /**
     * Uses the application context so the store does not hold on to a shorter-lived context.
     */
    private val fileStore = ReceivedFileStore(context.applicationContext)
    /**
     * The SupervisorJob keeps one failing client coroutine from cancelling the listeners or other
     * clients, and Dispatchers.IO suits the blocking socket calls.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Pending accept decisions keyed by offer id, completed by respond or cancelCurrentTransfer.
     */
    private val decisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Pending peer-verification decisions keyed by VerificationRequest id.
     */
    private val verificationDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    /**
     * Live client sockets, so that cancelCurrentTransfer can close them and unblock their reads.
     */
    internal val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Set by the connection that owns the current transfer; a second connection that finds it set
     * is closed without being handled.
     */
    private val handlingTransfer = AtomicBoolean(false)
    private val cancellationRequested = AtomicBoolean(false)
    /**
     * Caps concurrent clients at MAX_CLIENT_CONNECTIONS; each slot is released in finishClient.
     */
    internal val connectionSlots = Semaphore(MAX_CLIENT_CONNECTIONS)

    @Volatile
    internal var serverSocket: ServerSocket? = null

    @Volatile
    internal var lanServerSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var lanAcceptJob: Job? = null
    /**
     * Incremented by pauseListening; a listener compares the value it was started with against
     * this field to learn whether it has been superseded.
     */
    @Volatile
    internal var listeningGeneration = 0L

    @Synchronized
    fun start() {
        // Returns early only when both listeners are active; if either one stopped, both are torn
        // down and restarted.
        if (lanAcceptJob?.isActive == true && acceptJob?.isActive == true) return
        // Bumps the generation and closes any old server sockets before new listeners capture the
        // generation.
        pauseListening()
        val generation = listeningGeneration
        lanAcceptJob = scope.launch { runListener(this, tls = false, generation = generation, listenPort = lanPort) }
        acceptJob = scope.launch { runListener(this, tls = true, generation = generation, listenPort = port) }
    }

    /**
     * Opens either a TLS or a plain server socket on listenPort, publishes it under the server
     * lock, then accepts clients until accept throws. Client handlers are child coroutines of this
     * job, so cancelling the job cancels them too.
     */
    private fun listen(listenPort: Int, tls: Boolean, generation: Long): Job = scope.launch {
        val server = if (tls) {
            SSLServerSocketFactory.getDefault().createServerSocket(listenPort)
        } else {
            ServerSocket(listenPort)
        }
        // Checked under the same lock as pauseListening, so a socket is never stored after a pause
        // has already run; a stale socket is closed instead.
        synchronized(this@TransferServer) {
            // A newer start/pause cycle has superseded this listener.
            if (listeningGeneration != generation) {
                server.close()
                return@launch
            }
            if (tls) serverSocket = server else lanServerSocket = server
        }
        listener.onListeningChanged(true)
        while (isActive) {
            val client = try {
                // Closing the server socket from pauseListening makes accept throw, which ends the
                // loop.
                server.accept()
            } catch (closed: IOException) {
                break
            }
            // With all slots taken, the new client is closed at once instead of queued.
            if (!connectionSlots.tryAcquire()) {
                runCatching { client.close() }
                continue
            }
            sockets.add(client)
            launch { handleClient(client) }
        }
    }

    /**
     * remove makes each decision single-use: a second or unknown offerId finds nothing and does
     * nothing.
     */
    fun respond(offerId: String, accept: Boolean) {
        decisions.remove(offerId)?.complete(accept)
    }

    fun respondToVerification(requestId: String, trust: Boolean) {
        verificationDecisions.remove(requestId)?.complete(trust)
    }

    /**
     * Rejects every pending offer and verification, then closes all client sockets so that blocked
     * reads fail; the flag also trips checkNotCancelled between chunks. It stays set until the
     * next transfer takes ownership.
     */
    fun cancelCurrentTransfer() {
        cancellationRequested.set(true)
        decisions.values.forEach { it.complete(false) }
        decisions.clear()
        verificationDecisions.values.forEach { it.complete(false) }
        verificationDecisions.clear()
        sockets.forEach { socket -> runCatching { socket.close() } }
    }

    @Synchronized
    fun pauseListening() {
        // Makes any listener still binding its socket close that socket instead of publishing it.
        listeningGeneration += 1
        runCatching { serverSocket?.close() }
        runCatching { lanServerSocket?.close() }
        acceptJob?.cancel(); acceptJob = null
        lanAcceptJob?.cancel(); lanAcceptJob = null
        listener.onListeningChanged(false)
    }

    fun stop() { cancelCurrentTransfer(); pauseListening() }
    /**
     * Cancels the scope, after which coroutines launched by start no longer run.
     */
    fun close() { stop(); scope.cancel() }

    /**
     * Handles one connection end to end; every exit path, including an early return, goes through
     * finishClient, which undoes exactly what this call set up.
     */
    internal suspend fun handleClient(socket: Socket) {
        val socketTimeoutMs =
            (socket as? SSLSocket)?.let { transferSocketTimeoutMs(it.inetAddress) }
                ?: SwiftDropProtocol.IO_TIMEOUT_MS
        val diagnostics = (socket as? SSLSocket)
            ?.takeIf { it.inetAddress.isLoopbackAddress }
            ?.let { InternetTransferDiagnostics("transfer-rx") }
        // Each connection gets its own id, passed to the session start and end callbacks.
        val sessionId = UUID.randomUUID().toString()
        var offer: IncomingTransferOffer? = null
        var receiveSession: ReceiveSession? = null
        var completed = false
        var ownsTransfer = false
        var sessionStarted = false

        // ownsTransfer and sessionStarted gate the cleanup so that a connection turned away at the
        // busy check neither clears another connection's flag nor reports a session end.
        fun finishClient() {
            if (completed) diagnostics?.markComplete()
            diagnostics?.close()
            // Cancels a decision still pending if the connection ends before the user answers.
            offer?.id?.let { decisions.remove(it)?.cancel() }
            if (ownsTransfer) {
                handlingTransfer.set(false)
            }
            if (sessionStarted) {
                listener.onSessionEnded(sessionId)
            }
            sockets.remove(socket)
            connectionSlots.release()
            runCatching { socket.close() }
        }

        try {
            socket.use {
                socket.soTimeout = maxOf(65_000, socketTimeoutMs)
                var channel: FastLanChannel? = null
                // Only plain sockets from the LAN listener take this path; TLS sockets are
                // authenticated further down.
                if (socket !is SSLSocket) {
                    channel = FastLanChannel.connect(
                        incoming = socket.getInputStream(),
                        outgoing = socket.getOutputStream(),
                        client = false,
                        localId = localDiscoveryId,
                        localName = localDeviceName,
                        publicKey = identity.publicKeyBytes,
                        sign = identity::signSessionRef,
                    )
                    // Probe connections only authenticate and then close.
                    if (channel.isProbe) { channel.authenticate(lanTrust, null, ::rejectVerification, {}, false); return }
                }
                // Takes the single-transfer flag atomically; a connection that loses returns here
                // and is closed by finishClient.
                if (!handlingTransfer.compareAndSet(false, true)) {
                    return
                }
                ownsTransfer = true
                // Clears a cancel left over from an earlier transfer so it does not abort this
                // one.
                cancellationRequested.set(false)
                // The listener is told whether this is a LAN session (a plain socket) and may
                // refuse it.
                if (!listener.onSessionStarted(sessionId, socket !is SSLSocket)) {
                    return
                }
                sessionStarted = true
                val input: DataInputStream
                val output: DataOutputStream
                val peerHello: SecureHello
                val trustState: TrustState
                if (channel != null) {
                    input = channel.input
                    output = channel.output
                    peerHello = SecureHello(channel.peerId, channel.peerName)
                    // LAN peers are checked against lanTrust, with verifyLanPeer used to prompt
                    // the user.
                    trustState = channel.authenticate(
                        lanTrust,
                        null,
                        this@TransferServer::verifyLanPeerRef,
                        listener::onTrustChangedRef,
                    )
                } else {
                    socket as SSLSocket
                    // Server mode, then the identity configures the socket before the handshake.
                    socket.useClientMode = false
                    identity.configure(socket)
                    socket.startHandshake()
                    diagnostics?.markReady()
                    input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                    // The client hello is read before the server hello is written;
                    // authenticatePeer then needs both hellos and the handshaken socket.
                    peerHello = SecureSessionProtocol.readClientHello(input)
                    SecureSessionProtocol.writeServerHello(output, SecureHello(localDiscoveryId, localDeviceName))
                    trustState = authenticatePeer(socket, input, output, peerHello)
                }
                socket.soTimeout = socketTimeoutMs
                val header = SwiftDropProtocol.readOffer(input)
                // The offer's sender name must equal the name from the authenticated hello.
                if (header.senderName != peerHello.deviceName) throw ProtocolException("Avsändarnamnet matchar inte den verifierade sessionen")
                offer = IncomingTransferOffer(senderName = header.senderName, files = header.files)
                // Only a peer that was TRUSTED before this session skips the prompt; a peer
                // verified in authenticatePeer returns its earlier state and is still asked.
                val autoAccepted = shouldAutoAcceptTransfer(trustState)
                // The deferred is registered before onIncomingOffer runs, so a respond call made
                // from inside that callback finds it.
                val decision = if (autoAccepted) null else CompletableDeferred<Boolean>().also { decisions[offer.id] = it }
                listener.onIncomingOffer(offer, autoAccepted)
                // A timeout or a cancelled deferred raises an exception that the catch below
                // reports; the finally removes the entry either way.
                val accepted = if (autoAccepted) true else
                    try { withTimeout(SwiftDropProtocol.DECISION_TIMEOUT_MS) { awaitAccepted(decision) } } finally { decisions.remove(offer.id) }
                if (!accepted) {
                    output.writeByte(SwiftDropProtocol.RESPONSE_REJECT.toInt()); SwiftDropProtocol.writeMessage(output, "Mottagaren avvisade överföringen"); output.flush()
                    listener.onReceiveProgress(offer, TransferProgress(TransferStatus.REJECTED)); return
                }
                // The receive session is created only after acceptance; until commit it is held in
                // receiveSession so a failure can roll it back.
                val session = fileStore.createSession(offer.files)
                receiveSession = session
                output.writeByte(SwiftDropProtocol.RESPONSE_ACCEPT.toInt()); output.flush()
                diagnostics?.markPayloadStart()
                var transferred = 0L
                // LAN chunks may be up to one FastLanChannel block; TLS chunks up to the
                // protocol's maximum chunk size.
                val buffer = ByteArray(if (channel != null) FastLanChannel.BLOCK_SIZE else SwiftDropProtocol.MAX_CHUNK_SIZE)
                val progressGate = ProgressGate()
                // Files must arrive in offer order, each preceded by the file command and its own
                // index, so the second file must carry 1.
                offer.files.forEachIndexed { index, file ->
                    if (input.readByte() != SwiftDropProtocol.COMMAND_FILE) throw ProtocolException("Filkommandot saknas")
                    if (input.readInt() != index) throw ProtocolException("Ogiltig filordning")
                    var fileBytes = 0L
                    session.open(index).use { out ->
                        while (true) {
                            checkNotCancelled()
                            val count = input.readInt()
                            if (count == 0) break
                            // A zero count ends the file. Each nonzero count must fit the buffer
                            // and is checked against the limits before its bytes are read.
                            if (count !in 1..buffer.size) throw ProtocolException("Ogiltig datablocksstorlek")
                            fileBytes += count
                            if (fileBytes > SwiftDropProtocol.MAX_FILE_SIZE) throw ProtocolException("Filen överskrider tillåten storlek")
                            // A negative declared size means the size is unknown, leaving only
                            // MAX_FILE_SIZE as the limit. With a declared 10 bytes, chunks of 6
                            // and 6 fail on the second one (12 > 10).
                            if (file.size >= 0 && fileBytes > file.size) throw ProtocolException("Mer data än deklarerat mottogs")
                            input.readFully(buffer, 0, count); diagnostics?.add("app_in_bytes", count.toLong())
                            checkNotCancelled()
                            out.write(buffer, 0, count); transferred += count
                            if (progressGate.due()) listener.onReceiveProgress(offer, TransferProgress(TransferStatus.TRANSFERRING, file.name, transferred, offer.totalBytes))
                        }
                    }
                    // After the terminator the total must match exactly: 8 of a declared 10 bytes
                    // fails.
                    if (file.size >= 0 && fileBytes != file.size) throw ProtocolException("Ofullständig fil mottogs")
                }
                if (input.readByte() != SwiftDropProtocol.COMMAND_COMPLETE) throw ProtocolException("Överföringen avslutades felaktigt")
                // A cancel arriving after the last chunk still prevents the commit, so the catch
                // rolls the files back.
                checkNotCancelled()
                // Clearing receiveSession after commit keeps a later failure from rolling back
                // committed files.
                val files = session.commit(); receiveSession = null
                // LAN completion is published before the success byte is written, and TLS
                // completion after it. Once completed is set, a failure is no longer reported as
                // an error.
                if (channel != null) {
                    completed = true
                    publishCompleted(offer, transferred, files)
                }
                output.writeByte(SwiftDropProtocol.RESPONSE_SUCCESS.toInt()); output.flush()
                if (channel == null) {
                    completed = true; publishCompleted(offer, transferred, files)
                }
            }
        } catch (exception: Exception) {
            // Diagnostics exist only for loopback TLS sockets, so these calls do nothing
            // otherwise.
            if (!completed) diagnostics?.markFailure(exception)
            receiveSession?.rollback()
            // With an offer, any failure is reported, with a generic message for
            // GeneralSecurityException. Without an offer, only the transfer owner reports one, and
            // SSL failures stay silent.
            if (offer != null && !completed) listener.onReceiveError(
                offer,
                if (exception is GeneralSecurityException) "Överföringen kunde inte verifieras och avbröts" else exception.message ?: "Mottagningen avbröts",
            ) else if (!completed && exception !is SSLException && ownsTransfer) {
                listener.onReceiveError(null, exception.message ?: "Säker session kunde inte upprättas")
            }
        } finally {
            finishClient()
        }
    }
    private fun publishCompleted(
        offer: IncomingTransferOffer,
        transferred: Long,
        files: List<ReceivedFile>,
    ) {
        // When the offer's totalBytes is null, the transferred count stands in as the total.
        listener.onReceiveProgress(
            offer,
            TransferProgress(
                TransferStatus.SUCCESS,
                transferredBytes = transferred,
                totalBytes = offer.totalBytes ?: transferred,
            ),
        )
        listener.onReceiveCompleted(offer, files)
    }

    private fun checkNotCancelled() {
        if (cancellationRequested.get()) {
            throw ProtocolException("Mottagningen avbröts")
        }
    }

    /**
     * Registers the deferred before notifying the listener, waits at most DECISION_TIMEOUT_MS, and
     * always removes the entry afterwards.
     */
    internal suspend fun verifyLanPeer(request: VerificationRequest): Boolean {
        val decision = CompletableDeferred<Boolean>()
        verificationDecisions[request.id] = decision
        listener.onVerificationRequired(request)
        return try { withTimeout(SwiftDropProtocol.DECISION_TIMEOUT_MS) { awaitLanPeerDecision(decision) } } finally { verificationDecisions.remove(request.id) }
    }

    /**
     * Prompts the user unless the peer is already trusted, then exchanges one trust byte each way.
     * Both sides must accept. A newly accepted peer is stored and announced, and the return value
     * is the trust state from before the prompt.
     */
    private suspend fun authenticatePeer(
        socket: SSLSocket,
        input: DataInputStream,
        output: DataOutputStream,
        peerHello: SecureHello,
    ): TrustState {
        val peer = SecureSessionProtocol.peerSecurity(socket, peerHello, identity, trustedDevices)
        val locallyTrusted = if (peer.trustState == TrustState.TRUSTED) true else {
            val request = VerificationRequest(
                peerDiscoveryId = peer.hello.discoveryId,
                peerName = peer.hello.deviceName,
                publicKeyFingerprint = peer.fingerprint,
                verificationCode = peer.verificationCode,
                identityChanged = peer.trustState == TrustState.IDENTITY_CHANGED,
            )
            val decision = CompletableDeferred<Boolean>()
            verificationDecisions[request.id] = decision
            listener.onVerificationRequired(request)
            try { withTimeout(SwiftDropProtocol.DECISION_TIMEOUT_MS) { awaitAcceptedLocally(decision) } } finally { verificationDecisions.remove(request.id) }
        }
        // This side's verdict is written before the peer's is read; a timeout while waiting throws
        // before anything is written.
        output.writeByte((if (locallyTrusted) SecureSessionProtocol.TRUST_ACCEPT else SecureSessionProtocol.TRUST_REJECT).toInt()); output.flush()
        val remoteTrusted = input.readByte() == SecureSessionProtocol.TRUST_ACCEPT
        if (!locallyTrusted || !remoteTrusted) throw ProtocolException("Enhetsverifieringen avbröts eller avvisades")
        if (peer.trustState != TrustState.TRUSTED) {
            trustedDevices.trust(TrustedDevice(peer.hello.discoveryId, peer.hello.deviceName, peer.fingerprint))
            listener.onTrustChanged(peer.hello.discoveryId)
        }
        return peer.trustState
    }

    private companion object {
        /**
         * Fixes the number of clients handled at once; extra connections are closed on accept.
         */
        const val MAX_CLIENT_CONNECTIONS = 4
    }
}
