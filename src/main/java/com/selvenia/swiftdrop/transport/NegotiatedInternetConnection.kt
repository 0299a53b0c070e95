/*
 * Chooses between a direct WebRTC peer link and the relay's control socket for an internet
 * transfer, then exposes one local Socket for whichever route wins. The companion's connect opens
 * the relay control connection, tries to build a peer attempt, and drives InternetRouteNegotiator
 * through callbacks that prepare, activate or discard a Prepared holder. Side A must give a
 * loopback receiver port and is bridged to it. Side B uses the control socket itself on WSS, or
 * one end of a loopback pair whose other end is bridged to the peer on P2P. The returned
 * connection owns the holder, the control connection and, on P2P, the peer and its diagnostics.
 */
package com.selvenia.swiftdrop.transport

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal class NegotiatedInternetConnection private constructor(
    private val route: InternetRoute,
    private val prepared: Prepared,
    private val control: InternetRelayConnection,
    private val direct: WebRtcPeerAttempt?,
    private val directDiagnostics: InternetTransferDiagnostics?,
) : InternetConnection {
    /**
     * Makes close run its teardown at most once, even when it is called repeatedly or from several
     * threads.
     */
    private val closed = AtomicBoolean()

    override val socket: Socket
        get() = prepared.socket

    override val diagnostics: InternetTransferDiagnostics
        get() = if (route == InternetRoute.WSS) control.diagnostics else directDiagnostics!!

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        prepared.close()
        direct?.close()
        control.close()
        directDiagnostics?.close()
    }

    /**
     * Each wait gets the full timeout, so on WSS a 5000 ms timeout can block for about 10000 ms.
     * On P2P the relay carries no data and is not awaited.
     */
    override suspend fun awaitStopped(timeoutMillis: Long): Boolean {
        val localStopped = prepared.awaitStopped(timeoutMillis)
        return if (route == InternetRoute.WSS) {
            localStopped && control.awaitStopped(timeoutMillis)
        } else {
            localStopped
        }
    }

    companion object {
        private const val TAG = "SwiftDropRoute"

        suspend fun connect(
            context: Context,
            credentials: RelayCredentials,
            localPort: Int? = null,
        ): NegotiatedInternetConnection {
            // Side A must pass localPort and side B must not; side B with a port fails here with
            // IllegalArgumentException.
            require((credentials.side == RelayCredentials.Side.A) == (localPort != null))
            val control = InternetRelayConnection.forSender(credentials)
            // A failure to build the peer attempt becomes null. Negotiation still runs, and
            // preparing P2P then throws "Direct peer unavailable", which the prepare callback
            // reports as false.
            val direct = runCatching {
                WebRtcPeerAttempt(context.applicationContext, credentials.side)
            }.getOrNull()
            val signaling = RouteSignalChannel(control.socket, credentials.side)
            var prepared: Prepared? = null
            // Tracks whether this code must still close direct; it is cleared once the WSS branch
            // closes it, so it is not closed a second time.
            var ownsDirect = true
            var directDiagnostics: InternetTransferDiagnostics? = null
            Log.i(TAG, "route_attempt=p2p")
            try {
                val negotiator = InternetRouteNegotiator(
                    side = credentials.side,
                    signaling = signaling,
                    direct = direct,
                    prepare = { route ->
                        try {
                            // Any exception becomes false so the negotiator can fall back.
                            // prepared keeps the last successful preparation until discardPrepared
                            // clears it.
                            prepared = prepareRoute(route, credentials.side, control.socket, direct, localPort)
                            true
                        } catch (error: Exception) {
                            false
                        }
                    },
                    activate = {
                        try {
                            when (it) {
                                InternetRoute.P2P -> direct?.isOpen() == true
                                InternetRoute.WSS -> {
                                    if (credentials.side == RelayCredentials.Side.A) {
                                        // Side A's relay-to-receiver bridge is only started at
                                        // activation. Side B on WSS already reads and writes the
                                        // control socket directly.
                                        prepared?.activateWssReceiver(control.socket)
                                    }
                                    true
                                }
                            }
                        } catch (error: Exception) {
                            false
                        }
                    },
                    discardPrepared = {
                        prepared?.close()
                        prepared = null
                    },
                )
                // negotiate blocks, so it runs on the IO dispatcher, and runInterruptible lets
                // coroutine cancellation interrupt the blocked thread.
                val route = withContext(Dispatchers.IO) { runInterruptible { negotiator.negotiate() } }
                // If negotiation ends with no preparation in place, connect fails and the catch
                // below releases everything.
                val selected = prepared ?: throw IOException("Route was not prepared")
                Log.i(TAG, "p2p_result=${if (route == InternetRoute.P2P) "success" else "failed"}")
                Log.i(TAG, "route_selected=${route.name.lowercase(Locale.ROOT)}")
                if (route == InternetRoute.WSS) {
                    direct?.close()
                    ownsDirect = false
                } else {
                    // The WSS route reuses the control connection's diagnostics, so new
                    // diagnostics are made only for P2P.
                    directDiagnostics = InternetTransferDiagnostics("p2p-${credentials.side}")
                }
                return NegotiatedInternetConnection(
                    route = route,
                    prepared = selected,
                    control = control,
                    direct = if (ownsDirect) direct else null,
                    directDiagnostics = directDiagnostics,
                )
            } catch (error: Throwable) {
                // Catches Throwable, including cancellation, releases every resource still owned,
                // then rethrows.
                signaling.close()
                prepared?.close()
                if (ownsDirect) direct?.close()
                control.close()
                throw error
            }
        }

        private fun prepareRoute(
            route: InternetRoute,
            side: RelayCredentials.Side,
            controlSocket: Socket,
            direct: WebRtcPeerAttempt?,
            localPort: Int?,
        ): Prepared = when (route) {
            InternetRoute.P2P -> {
                val peer = direct ?: throw IOException("Direct peer unavailable")
                if (side == RelayCredentials.Side.A) {
                    val local = connectLocal(checkNotNull(localPort) { "Receiver port missing" })
                    try {
                        Prepared(local, peer.bridge(local))
                    } catch (error: Throwable) {
                        local.close()
                        throw error
                    }
                } else {
                    // first goes to the caller, and second is fed into the peer bridge. Passing
                    // second as extraSocket lets Prepared.close release it.
                    val (first, second) = localPair()
                    try {
                        Prepared(first, peer.bridge(second), second)
                    } catch (error: Throwable) {
                        first.close()
                        second.close()
                        throw error
                    }
                }
            }
            InternetRoute.WSS -> if (side == RelayCredentials.Side.B) {
                Prepared(controlSocket, null)
            } else {
                val local = connectLocal(checkNotNull(localPort) { "Receiver port missing" })
                // The bridge stays null here and is added by activateWssReceiver once the route is
                // activated.
                Prepared(local, null)
            }
        }

        private fun connectLocal(port: Int): Socket = Socket().apply {
            try {
                // Waits up to 5000 ms. A socket that fails to connect is closed before the error
                // propagates.
                connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000)
            } catch (error: Throwable) {
                close()
                throw error
            }
        }

        private fun localPair(): Pair<Socket, Socket> = ServerSocket().use { server ->
            server.reuseAddress = true
            // Port 0 takes any free port, and a backlog of 1 fits the single expected connection.
            // use closes only the server, so the accepted socket stays open.
            server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
            val first = connectLocal(server.localPort)
            try {
                first to server.accept()
            } catch (error: Throwable) {
                first.close()
                throw error
            }
        }
    }

    /**
     * Holds the socket handed to the caller, an optional bridge that moves its data, and an extra
     * loopback end to close with it.
     */
    private class Prepared(
        val socket: Socket,
        private var bridge: Closeable?,
        private val extraSocket: Socket? = null,
    ) : Closeable {
        fun activateWssReceiver(controlSocket: Socket) {
            // Throws IllegalStateException if a bridge already exists, as on P2P; the activate
            // callback turns that into false.
            check(bridge == null)
            bridge = LocalSocketBridge(controlSocket, socket)
        }

        override fun close() {
            // Each close is guarded separately, so a failure in one still lets the others run.
            runCatching { socket.close() }
            runCatching { bridge?.close() }
            runCatching { extraSocket?.close() }
        }

        suspend fun awaitStopped(timeoutMillis: Long): Boolean = withContext(Dispatchers.IO) {
            // A null bridge, or a type other than these two, counts as already stopped.
            when (val active = bridge) {
                is WebRtcDataChannelBridge -> active.awaitStopped(timeoutMillis)
                is LocalSocketBridge -> active.awaitStopped(timeoutMillis)
                else -> true
            }
        }
    }
}
