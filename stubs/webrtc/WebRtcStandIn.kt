// Stand-in for the WebRTC library (org.webrtc of io.getstream:stream-webrtc-android), NOT part of the
// app: that AAR's native library cannot load on a JVM. On the test class path these classes come
// before the AAR's, and hold only the classes and members the app calls. A data channel here is one
// TCP connection between the two peers: the answering peer listens on a port of every address of
// this machine and puts them in its answer and its ICE candidates ("tcp ... tcptype passive"); the
// offering peer dials them once the answer has arrived, proving itself with the answer's ice-pwd. If
// no address can be reached (a firewall), ICE reports FAILED on the offerer and the channel never
// opens. STUN/TURN settings are accepted and ignored. Messages travel as frames: a 4-byte length,
// a flag byte (text, binary, hello, ack), the payload.
package org.webrtc

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

private const val TEXT = 0
private const val BINARY = 1
private const val HELLO = 2
private const val ACK = 3
private const val MAX_FRAME = 1 shl 20
private val END = ByteArray(0)

private fun frame(flags: Int, data: ByteArray): ByteArray =
    ByteBuffer.allocate(5 + data.size).putInt(data.size).put(flags.toByte()).put(data).array()

private fun readFrame(input: DataInputStream): Pair<Int, ByteArray> {
    val size = input.readInt()
    if (size !in 0..MAX_FRAME) throw IOException("Bad data channel frame")
    val flags = input.readByte().toInt()
    return flags to ByteArray(size).also(input::readFully)
}

class MediaConstraints

class MediaStream internal constructor()

class RtpReceiver internal constructor()

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnectionFactory internal constructor() {
    class InitializationOptions internal constructor() {
        class Builder internal constructor() { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder internal constructor() { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    /**
     * The factory holds no native resources here, so dispose does nothing, whereas the library's
     * dispose frees its native factory.
     */
    fun dispose() {}

    companion object {
        /**
         * Nothing is loaded or set up here, unlike the library, whose initialize loads its native
         * library and must run before a factory is built.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class DataChannel internal constructor(internal val label: String) {
    class Init { @JvmField var ordered = true }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    private val lock = Object()
    private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING
    @Volatile private var socket: Socket? = null
    private val buffered = AtomicLong()
    private val outgoing = LinkedBlockingQueue<ByteArray>()
    private val ends = AtomicInteger()

    fun registerObserver(observer: Observer) {
        synchronized(lock) { this.observer = observer; lock.notifyAll() }
    }

    fun state(): State = state

    fun bufferedAmount(): Long = buffered.get()

    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val data = ByteArray(buffer.data.remaining()).also(buffer.data::get)
        buffered.addAndGet(data.size.toLong())
        // Frames go over the socket unencrypted, whereas the library carries data channel messages
        // over DTLS and SCTP.
        outgoing.add(frame(if (buffer.binary) BINARY else TEXT, data))
        return true
    }

    // Data already sent is written out before the connection is shut down.
    fun close() {
        if (state == State.CONNECTING) setState(State.CLOSED)
        else if (state == State.OPEN) { setState(State.CLOSING); outgoing.add(END) }
    }

    internal fun attach(socket: Socket) {
        if (state != State.CONNECTING) { runCatching { socket.close() }; return }
        this.socket = socket
        setState(State.OPEN)
        thread(name = "webrtc-dc-out", isDaemon = true) { write(socket) }
        thread(name = "webrtc-dc-in", isDaemon = true) { read(socket) }
    }

    internal fun shutDown() {
        runCatching { socket?.close() }
        outgoing.add(END)
        setState(State.CLOSED)
    }

    private fun setState(next: State) {
        val current = synchronized(lock) {
            if (state == next || state == State.CLOSED) return
            state = next
            lock.notifyAll()
            observer
        }
        current?.onStateChange()
    }

    private fun write(socket: Socket) {
        try {
            val output = BufferedOutputStream(socket.getOutputStream(), 64 * 1024)
            while (true) {
                val next = outgoing.take()
                if (next === END) { output.flush(); socket.shutdownOutput(); break }
                output.write(next)
                if (outgoing.isEmpty()) output.flush()
                val previous = buffered.getAndAdd(5L - next.size)
                synchronized(lock) { observer }?.onBufferedAmountChange(previous)
            }
        } catch (_: Exception) {
            runCatching { socket.close() }
        }
        ended(socket)
    }

    // Messages wait (in TCP) until an observer is registered, as the real channel queues them.
    private fun read(socket: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (true) {
                val (flags, data) = readFrame(input)
                val current = synchronized(lock) {
                    while (observer == null && state == State.OPEN) lock.wait()
                    observer
                } ?: continue
                current.onMessage(Buffer(ByteBuffer.wrap(data), flags == BINARY))
            }
        } catch (_: Exception) {
            // End of stream: the other peer closed the channel, or the connection broke.
        }
        setState(State.CLOSING)
        outgoing.add(END)
        ended(socket)
    }

    private fun ended(socket: Socket) {
        if (ends.incrementAndGet() == 2) {
            runCatching { socket.close() }
            setState(State.CLOSED)
        }
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    /**
     * These are only some of the library's states. With no DISCONNECTED or COMPLETED, a connection
     * that breaks after CONNECTED is never reported through onIceConnectionChange, which the
     * library would do.
     */
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    enum class SdpSemantics { UNIFIED_PLAN }

    class IceServer internal constructor() {
        class Builder internal constructor() { fun createIceServer() = IceServer() }
        companion object { @JvmStatic fun builder(uri: String) = Builder() }
    }

    class RTCConfiguration(iceServers: List<IceServer>) { @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
    }

    // Callbacks come from this thread, as the real library's come from its signaling thread.
    private val signaling = Executors.newSingleThreadScheduledExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
    private val lock = Any()
    private val sessionId = UUID.randomUUID().mostSignificantBits ushr 2
    private val ufrag = UUID.randomUUID().toString().take(8)
    private val pwd = UUID.randomUUID().toString().replace("-", "")
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val targets = HashSet<String>()
    private var channel: DataChannel? = null
    private var server: ServerSocket? = null
    private var remotePwd: String? = null
    private var dialing = 0
    private var iceState = IceConnectionState.NEW
    @Volatile private var offerer = false
    @Volatile private var disposed = false

    /**
     * The init options are ignored: the channel is always ordered and reliable over TCP, whatever
     * ordered says, unlike the library, where ordered = false gives an unordered channel. A second
     * call also replaces the one channel this connection holds.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? {
        val created = synchronized(lock) { DataChannel(label).also { channel = it } }
        post { observer.onRenegotiationNeeded() }
        return created
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass", emptyList())))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        val answer = runCatching {
            check(synchronized(lock) { remotePwd } != null) { "No remote offer" }
            SessionDescription(SessionDescription.Type.ANSWER, sdp("passive", candidates(false)))
        }
        answer.onSuccess(sdpObserver::onCreateSuccess).onFailure { sdpObserver.onCreateFailure(it.message ?: "$it") }
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = post {
        offerer = description.type == SessionDescription.Type.OFFER
        val gathered = runCatching { candidates(offerer) }
        if (gathered.isFailure) return@post sdpObserver.onSetFailure("${gathered.exceptionOrNull()}")
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(if (offerer) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        gathered.getOrThrow().forEach { observer.onIceCandidate(IceCandidate("0", 0, it)) }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = post {
        val lines = description.description.lines().map(String::trim)
        val remote = lines.firstOrNull { it.startsWith("a=ice-pwd:") }?.substringAfter(':')
        // Only the first line and the ice-pwd are checked and the candidate lines read, whereas
        // the library parses the whole SDP and rejects malformed descriptions.
        if (!lines.first().startsWith("v=0") || remote.isNullOrEmpty()) return@post sdpObserver.onSetFailure("Invalid SDP")
        synchronized(lock) { remotePwd = remote }
        sdpObserver.onSetSuccess()
        val isOffer = description.type == SessionDescription.Type.OFFER
        observer.onSignalingChange(if (isOffer) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        changeIce(IceConnectionState.CHECKING)
        lines.filter { it.startsWith("a=candidate:") }.forEach { addCandidate(it.removePrefix("a=")) }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean =
        synchronized(lock) { remotePwd != null } && addCandidate(candidate.sdp)

    fun dispose() {
        val (current, listener) = synchronized(lock) { disposed = true; channel to server }
        runCatching { listener?.close() }
        sockets.forEach { runCatching { it.close() } }
        current?.shutDown()
        signaling.shutdownNow()
    }

    private fun post(delayMillis: Long = 0, block: () -> Unit) {
        if (!disposed) runCatching { signaling.schedule(block, delayMillis, TimeUnit.MILLISECONDS) }
    }

    private fun changeIce(next: IceConnectionState) {
        if (disposed || iceState == next) return
        iceState = next
        observer.onIceConnectionChange(next)
    }

    private fun sdp(setup: String, candidates: List<String>): String = (listOf(
        "v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
        "m=application 9 TCP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag",
        "a=ice-pwd:$pwd", "a=setup:$setup", "a=mid:0", "a=sctp-port:5000",
    ) + candidates.map { "a=$it" }).joinToString("\r\n", postfix = "\r\n")

    // The offerer's candidates are "active" (it dials, port 9 as in ICE-TCP); the answerer's are its listening port.
    private fun candidates(active: Boolean): List<String> {
        val port = if (active) 9 else listen()
        val addresses = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }.filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .ifEmpty { listOf(InetAddress.getLoopbackAddress()) }.sortedBy { it is Inet6Address }
        return addresses.mapIndexed { i, address ->
            "candidate:${i + 1} 1 tcp ${2_105_524_479 - i} ${address.hostAddress.substringBefore('%')} $port typ host " +
                "tcptype ${if (active) "active" else "passive"}"
        }
    }

    private fun addCandidate(sdp: String): Boolean {
        val parts = sdp.trim().split(' ')
        val port = parts.getOrNull(5)?.toIntOrNull()
        if (parts.size < 8 || !parts[0].startsWith("candidate:") || parts[6] != "typ" || port == null) return false
        if (offerer && parts[2].equals("tcp", true) && "passive" in parts) dial(parts[4], port)
        return true
    }

    private fun listen(): Int = synchronized(lock) {
        server ?: ServerSocket(0).also { listener ->
            server = listener
            thread(name = "webrtc-ice-listen", isDaemon = true) {
                while (!listener.isClosed) runCatching { listener.accept().also { thread(isDaemon = true) { accept(it) } } }
            }
        }
    }.localPort

    private fun accept(socket: Socket) {
        sockets.add(socket)
        try {
            socket.soTimeout = 5_000
            val (flags, data) = readFrame(DataInputStream(socket.getInputStream()))
            val words = String(data).split(' ', limit = 2)
            val accepted = synchronized(lock) {
                // A connection carries one channel here. An answerer that has created its own
                // channel refuses the offerer's hello, so that dial fails, whereas the library
                // carries several channels and reports each remote one through onDataChannel.
                check(flags == HELLO && words.size == 2 && words[0] == pwd && channel == null && !disposed)
                DataChannel(words[1]).also { channel = it }
            }
            socket.getOutputStream().write(frame(ACK, ByteArray(0)))
            socket.soTimeout = 0
            sockets.remove(socket)
            accepted.attach(socket)
            post { changeIce(IceConnectionState.CONNECTED); observer.onDataChannel(accepted) }
        } catch (_: Exception) {
            runCatching { socket.close() }
        }
    }

    private fun dial(host: String, port: Int) {
        val (own, secret) = synchronized(lock) {
            val own = channel?.takeIf { !disposed && it.state() == DataChannel.State.CONNECTING } ?: return
            if (!targets.add("$host $port")) return
            dialing++
            own to remotePwd
        }
        thread(name = "webrtc-ice-dial", isDaemon = true) {
            val socket = Socket().also(sockets::add)
            try {
                socket.connect(InetSocketAddress(host, port), 5_000)
                socket.soTimeout = 5_000
                socket.getOutputStream().write(frame(HELLO, "$secret ${own.label}".toByteArray()))
                if (readFrame(DataInputStream(socket.getInputStream())).first != ACK) throw IOException("No ack")
                socket.soTimeout = 0
                sockets.remove(socket)
                own.attach(socket)
                post { changeIce(IceConnectionState.CONNECTED) }
            } catch (_: Exception) {
                runCatching { socket.close() }
            } finally {
                // When every address has failed and no other arrives soon, ICE has failed.
                if (synchronized(lock) { --dialing } == 0) post(2_000) {
                    if (synchronized(lock) { dialing } == 0 && own.state() == DataChannel.State.CONNECTING) {
                        changeIce(IceConnectionState.FAILED)
                    }
                }
            }
        }
    }
}
