/*
 * Runs one WebRTC peer connection as a direct transport attempt that swaps SDP strings and ICE
 * candidates through caller-driven calls and ends in an ordered data channel that can be bridged
 * to a socket. Side A calls createOffer then receiveAnswer, side B calls receiveOffer, and both
 * feed remote candidates to addCandidate and drain local ones with pollCandidate. The WebRTC
 * callbacks only write to atomic fields and a bounded queue, while the SDP helpers block the
 * caller on a latch until the library answers. Failures latch into a flag read through hasFailed,
 * and close releases the channel, peer and factory once.
 */
package com.selvenia.swiftdrop.transport

import android.content.Context
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class WebRtcPeerAttempt(
    context: Context,
    private val side: RelayCredentials.Side,
) : DirectAttempt {
    private val closed = AtomicBoolean(false)
    private val failedState = AtomicBoolean(false)
    /**
     * A closed attempt also reports failure, so callers stop treating it as live.
     */
    override val hasFailed: Boolean get() = failedState.get() || closed.get()
    /**
     * Holds local candidates gathered by the library until pollCandidate drains them; the capacity
     * bounds memory.
     */
    private val candidates = LinkedBlockingQueue<IceCandidate>(MAX_CANDIDATES)
    /**
     * Filled by createOffer on side A, or by onDataChannel when side B receives the channel the
     * offer announced.
     */
    private val channel = AtomicReference<DataChannel>()
    // Remote candidates received before the remote description is set.
    private val pendingRemote = mutableListOf<IceCandidate>()
    /**
     * These two fields are touched only by the caller-facing methods, never by the observer
     * callbacks.
     */
    private var remoteDescriptionSet = false
    private var candidateCount = 0
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // offer returns false once 64 candidates are waiting, and that ends the attempt
            // instead of dropping a candidate unnoticed.
            if (!candidates.offer(candidate)) failedState.set(true)
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // Only FAILED and CLOSED latch failure; other states such as DISCONNECTED leave the
            // attempt alive.
            if (
                state == PeerConnection.IceConnectionState.FAILED ||
                state == PeerConnection.IceConnectionState.CLOSED
            ) failedState.set(true)
        }
        override fun onDataChannel(dataChannel: DataChannel) {
            channel.set(dataChannel)
        }
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    }
    private val peer: PeerConnection
    private val factory: PeerConnectionFactory

    init {
        // Process-wide WebRTC initialization runs once under a shared lock, while each attempt
        // still builds its own factory.
        synchronized(initializationLock) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        peer = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(listOf(
                PeerConnection.IceServer.builder(DEFAULT_STUN).createIceServer(),
            )).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN },
            observer,
        ) ?: run {
            // The factory is disposed before throwing so a failed construction does not leak it.
            factory.dispose()
            throw IllegalStateException("Could not create direct peer")
        }
    }

    override fun createOffer(): String {
        // Calling a method from the wrong side throws IllegalStateException through check.
        check(side == RelayCredentials.Side.A)
        // The data channel must exist before the offer is created so the offer describes it.
        channel.set(peer.createDataChannel("swiftdrop-direct", DataChannel.Init().apply {
            ordered = true
        }) ?: throw IllegalStateException("Could not create DataChannel"))
        val offer = createSdp { peer.createOffer(it, MediaConstraints()) }
        setSdp { peer.setLocalDescription(it, offer) }
        return offer.description
    }

    override fun receiveOffer(offer: String): String {
        check(side == RelayCredentials.Side.B)
        setRemote(SessionDescription(SessionDescription.Type.OFFER, offer))
        val answer = createSdp { peer.createAnswer(it, MediaConstraints()) }
        setSdp { peer.setLocalDescription(it, answer) }
        return answer.description
    }

    override fun receiveAnswer(answer: String) {
        check(side == RelayCredentials.Side.A)
        setRemote(SessionDescription(SessionDescription.Type.ANSWER, answer))
    }

    /**
     * Remote candidates can only be added once a remote description exists, so candidates buffered
     * by addCandidate are applied right after it succeeds, in arrival order.
     */
    private fun setRemote(description: SessionDescription) {
        setSdp { peer.setRemoteDescription(it, description) }
        remoteDescriptionSet = true
        pendingRemote.forEach(::applyCandidate)
        pendingRemote.clear()
    }

    override fun addCandidate(candidate: RouteCandidate) {
        val (mid, index, sdp) = candidate
        // Rejects oversized fields with IllegalArgumentException, for example an index of 32 or an
        // sdp of 2049 characters.
        require(sdp.length <= 2048 && mid.length <= 64 && index in 0..31)
        val ice = IceCandidate(mid, index, sdp)
        if (remoteDescriptionSet) applyCandidate(ice)
        else {
            // At most 64 early candidates are buffered; the 65th throws.
            check(pendingRemote.size < MAX_CANDIDATES)
            pendingRemote += ice
        }
    }

    private fun applyCandidate(candidate: IceCandidate) {
        if (!peer.addIceCandidate(candidate)) throw IllegalStateException("Direct candidate rejected")
    }

    override fun pollCandidate(): RouteCandidate? =
        candidates.poll()?.let {
            // The counter spans the whole attempt, so the 65th candidate ever polled throws, even
            // though the queue only limits how many wait at once.
            if (++candidateCount > MAX_CANDIDATES) throw IllegalStateException("Direct candidate limit")
            // A candidate without a media id is sent with "0".
            RouteCandidate(it.sdpMid ?: "0", it.sdpMLineIndex, it.sdp)
        }
    override fun isOpen(): Boolean =
        !closed.get() && channel.get()?.state() == DataChannel.State.OPEN
    fun bridge(socket: Socket): WebRtcDataChannelBridge {
        check(isOpen()) { "Direct channel is not open" }
        return WebRtcDataChannelBridge(channel.get(), socket)
    }
    override fun close() {
        // compareAndSet makes close run once, and each release is wrapped separately so one
        // failure does not skip the rest.
        if (closed.compareAndSet(false, true)) {
            runCatching { channel.get()?.close() }
            runCatching { peer.dispose() }
            runCatching { factory.dispose() }
        }
    }

    /**
     * Blocks up to 8 seconds for the library's answer; a creation failure counts down without a
     * result, so the final line throws.
     */
    private fun createSdp(start: (SdpObserver) -> Unit): SessionDescription {
        val latch = CountDownLatch(1)
        val result = AtomicReference<SessionDescription?>()
        val error = AtomicReference<String?>()
        start(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                result.set(description); latch.countDown()
            }
            override fun onCreateFailure(message: String) { error.set(message); latch.countDown() }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(message: String) = Unit
        })
        check(latch.await(SDP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) { "Direct SDP creation timed out" }
        return result.get() ?: throw IllegalStateException("Direct SDP creation failed")
    }

    /**
     * Same latch pattern for applying a description; a reported failure stores a message and the
     * second check throws.
     */
    private fun setSdp(start: (SdpObserver) -> Unit) {
        val latch = CountDownLatch(1)
        val error = AtomicReference<String?>()
        start(object : SdpObserver {
            override fun onSetSuccess() { latch.countDown() }
            override fun onSetFailure(message: String) { error.set(message); latch.countDown() }
            override fun onCreateSuccess(description: SessionDescription) = Unit
            override fun onCreateFailure(message: String) = Unit
        })
        check(latch.await(SDP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) { "Direct SDP set timed out" }
        check(error.get() == null) { "Direct SDP set failed" }
    }

    private companion object {
        const val DEFAULT_STUN = "stun:stun.cloudflare.com:3478"

        const val MAX_CANDIDATES = 64
        const val SDP_TIMEOUT_SECONDS = 8L
        val initializationLock = Any()
        /**
         * Shared across all instances and read only under initializationLock.
         */
        var initialized = false
    }
}
