/*
 * Exposes a WSS relay transport as a plain loopback Socket, so callers read and write an ordinary
 * socket while the relay carries the bytes. For a sender, a connected loopback pair is built: one
 * end goes to the caller and the other is bridged to the relay. For a receiver, the socket to the
 * local receiver's port is bridged directly, so the exposed socket and the bridge are the same
 * object. close shuts the exposed socket, then the relay, then the bridge end.
 */
package com.selvenia.swiftdrop.transport

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InternetRelayConnection private constructor(
    override val socket: Socket,
    private val bridgeSocket: Socket,
    private val relay: WssRelayTransport,
) : InternetConnection {
    /**
     * Read from the relay on every access, so it reflects the relay's current state.
     */
    override val diagnostics: InternetTransferDiagnostics
        get() = relay.diagnostics

    override fun close() {
        runCatching { socket.close() }
        relay.close()
        // The bridge end is closed last, after the relay has been shut down.
        runCatching { bridgeSocket.close() }
    }

    override suspend fun awaitStopped(timeoutMillis: Long): Boolean = relay.awaitStopped(timeoutMillis)

    companion object {
        const val INNER_SOCKET_TIMEOUT_MS = 110_000

        suspend fun forSender(credentials: RelayCredentials): InternetRelayConnection {
            // Builds a connected loopback socket pair: one end is handed to the caller, the other is
            // bridged to the relay.
            val (client, accepted) = withContext(Dispatchers.IO) {
                ServerSocket().use { server ->
                    server.reuseAddress = true
                    // Port 0 lets the OS pick a free port, and a backlog of 1 suffices because
                    // only one client connects.
                    server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
                    val client = Socket()
                    try {
                        client.connect(
                            InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort),
                            5000,
                        )
                        val accepted = server.accept()
                        // A timeout of 0 makes reads block with no time limit.
                        client.soTimeout = 0
                        accepted.soTimeout = 0
                        client to accepted
                    } catch (error: Throwable) {
                        runCatching { client.close() }
                        throw error
                    }
                }
            }
            return try {
                // If the relay fails to connect, both pair ends are closed before rethrowing; the
                // server socket is already closed by use.
                val relay = WssRelayTransport.connect(accepted, credentials)
                InternetRelayConnection(client, accepted, relay)
            } catch (error: Throwable) {
                runCatching { client.close() }
                runCatching { accepted.close() }
                throw error
            }
        }

        suspend fun forReceiver(credentials: RelayCredentials, localPort: Int): InternetRelayConnection {
            // Connects to the local receiver on loopback and bridges that socket to the relay.
            val client = Socket()
            return try {
                withContext(Dispatchers.IO) {
                    client.connect(
                        InetSocketAddress(InetAddress.getLoopbackAddress(), localPort),
                        5000,
                    )
                }
                client.soTimeout = 0
                val relay = WssRelayTransport.connect(client, credentials)
                // Passed twice, so close closes it twice, and a second close on a java.net.Socket
                // has no effect.
                InternetRelayConnection(client, client, relay)
            } catch (error: Throwable) {
                runCatching { client.close() }
                throw error
            }
        }

    }
}
