/*
 * Keeps trust markers on a device list current by handshaking with known fast-LAN peers in the
 * background. Each update call bumps a generation counter, cancels earlier probes and closes their
 * sockets, then publishes at once a view built from cached handshake results. A coroutine then
 * probes the remaining candidates, two at a time. Each success is cached and the list is
 * republished on the main dispatcher. Results are dropped if the generation has moved on.
 */
package com.selvenia.swiftdrop.lan

import com.selvenia.swiftdrop.discovery.SwiftDropDevice
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Handshakes known fast-LAN peers in the background and republishes the device
 * list with them marked authenticated once the handshake succeeds.
 */
class AuthenticatedLanPresence(
    private val identity: DeviceIdentity,
    private val store: TrustedDeviceStore,
    private val localId: String,
    private val localName: String
) {
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Caps concurrent probes at two; the others wait for a permit.
     */
    private val slots = Semaphore(2)
    /**
     * Blocking socket calls ignore coroutine cancellation, so open sockets are tracked here and
     * closed to unblock them.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Handshake results keyed by device id; view treats an entry as valid only while its address
     * and port still match.
     */
    private val cache = ConcurrentHashMap<String, Seen>()

    private data class Seen(val hostAddresses: List<String>, val port: Int, val name: String, val at: Long)

    /**
     * Forces the next update to probe this device again.
     */
    fun invalidate(id: String) {
        cache.remove(id)
    }

    /**
     * Unlike stopProbes, this also empties the cache, so later updates start with no device
     * authenticated.
     */
    fun stop() {
        generation++
        job?.cancel()
        job = null
        sockets.forEach { runCatching { it.close() } }
        cache.clear()
    }

    /**
     * A probe compares this against the value captured at its start and discards its result on
     * mismatch.
     */
    @Volatile private var generation = 0L

    fun update(devices: List<SwiftDropDevice>, publish: (List<SwiftDropDevice>) -> Unit) {
        stopProbes()
        val current = generation
        // Rebuilt on every call so each publish reflects all cache entries so far. For example, an
        // entry stamped 31 s ago fails the 30 s window, so that device is shown unauthenticated.
        fun view() = devices.map { device ->
            val seen = cache[device.id]
            val fresh = seen != null && seen.port == device.port &&
                seen.hostAddresses == device.hostAddresses && System.nanoTime() - seen.at < 30_000_000_000L
            if (store.isKnown(device.id) && fresh)
                device.copy(authenticated = true, name = seen.name)
            else device.copy(authenticated = false)
        }
        publish(view())
        job = scope.launch {
            // Devices already fresh in the cache are skipped.
            val candidates = devices.filter {
                it.fastLan && store.isKnown(it.id) &&
                    !view().first { v -> v.id == it.id }.authenticated
            }
            candidates.map { device ->
                launch {
                    slots.withPermit {
                        val name = probe(device) ?: return@withPermit
                        // Another update or stop may have run during the handshake.
                        if (generation != current) return@withPermit
                        cache[device.id] = Seen(
                            device.hostAddresses,
                            device.port,
                            name,
                            System.nanoTime()
                        )
                        // Rechecked because the generation can change while switching to the main
                        // dispatcher.
                        withContext(Dispatchers.Main.immediate) {
                            if (generation == current) publish(view())
                        }
                    }
                }
            }.joinAll()
        }
    }

    private fun stopProbes() {
        generation++
        job?.cancel()
        sockets.forEach { runCatching { it.close() } }
    }

    private suspend fun probe(device: SwiftDropDevice): String? {
        // Tries each address in order and returns the peer name from the first one that completes
        // the handshake.
        for (host in device.hostAddresses) {
            currentCoroutineContext().ensureActive()
            val socket = Socket()
            sockets += socket
            try {
                // Reads time out after 3 s; the connect attempt times out after 1.5 s.
                socket.soTimeout = 3_000
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, device.port), 1_500)
                val channel = FastLanChannel.connect(
                    socket.getInputStream(), socket.getOutputStream(), client = true,
                    localId = localId, localName = localName,
                    publicKey = identity.publicKeyBytes, sign = identity::signSession,
                    probe = true
                )
                // Pairing is disallowed, so only an existing trust relationship can succeed here.
                channel.authenticate(
                    store = store,
                    expectedId = device.id,
                    verify = { false },
                    changed = {},
                    pairingAllowed = false
                )
                val name = channel.peerName
                sockets -= socket; runCatching { socket.close() }; return name
            } catch (error: CancellationException) {
                sockets -= socket; runCatching { socket.close() }
                throw error
            } catch (error: Exception) {
                sockets -= socket; runCatching { socket.close() }
            } catch (error: Throwable) {
                sockets -= socket; runCatching { socket.close() }
                throw error
            }
        }
        // Reached when the address list is empty or every address failed.
        return null
    }
}
