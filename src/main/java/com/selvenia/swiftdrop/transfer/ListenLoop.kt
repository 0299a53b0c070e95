/*
 * Runs one listening socket for the transfer server until its coroutine scope ends, its generation
 * is replaced or the socket fails. With tls it builds the socket from the identity's SSL context;
 * otherwise it uses a plain ServerSocket. The bound socket is published as serverSocket or
 * lanServerSocket. Each accepted client takes a slot from connectionSlots, is added to sockets and
 * is handled by handleClient in scope.
 */
package com.selvenia.swiftdrop.transfer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun TransferServer.runListener(
    loopScope: CoroutineScope,
    tls: Boolean,
    generation: Long,
    listenPort: Int
) {
    val socket: ServerSocket =
        (if (tls) {
            val sslSocket = identity.sslContext.serverSocketFactory.createServerSocket() as SSLServerSocket
            identity.configure(sslSocket)
            sslSocket
        } else {
            ServerSocket()
        })

    // A SocketException, such as accept failing once the socket is closed elsewhere, ends the
    // listener without any error report.
    try {
        socket.use { srv ->
            srv.reuseAddress = true
            // TLS-lyssnaren binds endast till loopback, LAN-lyssnaren till alla gränssnitt
            srv.bind(
                if (tls) {
                    InetSocketAddress(
                        InetAddress.getLoopbackAddress(),
                        listenPort
                    )
                } else {
                    InetSocketAddress(
                        listenPort
                    )
                }
            )
            // The generation is rechecked under the lock, so a listener for an older generation
            // never publishes its socket; returning from use closes it.
            synchronized(this) {
                if (generation != listeningGeneration || !loopScope.isActive) return@use
                if (tls) serverSocket = srv else lanServerSocket = srv
            }
            if (!tls) {
                listener.onListeningChanged(true)
            }
            while (loopScope.isActive && generation == listeningGeneration) {
                val client = srv.accept()
                // When no slot is free, the client is dropped and accepting continues.
                if (!connectionSlots.tryAcquire()) {
                    client.close()
                    continue
                }
                try {
                    if (!tls) {
                        client.tcpNoDelay = true
                        client.receiveBufferSize = 524288
                        client.sendBufferSize = 524288
                    }
                    sockets.add(client)
                    scope.launch { handleClient(client) }
                } catch (e: Exception) {
                    // If setup fails before the handler launches, the slot is released and the
                    // client closed before rethrowing.
                    connectionSlots.release()
                    client.close()
                    throw e
                }
            }
        }
    } catch (_: SocketException) {
    } catch (e: Exception) {
        // Only the current generation reports errors, so a replaced listener fails silently.
        if (generation == listeningGeneration) {
            listener.onReceiveError(null, e.message ?: "Kunde inte starta mottagningen")
        }
    } finally {
        runCatching { socket.close() }
        synchronized(this) {
            // Each field is cleared only while it still holds this socket, so a newer listener
            // keeps its own.
            if (tls && serverSocket === socket) serverSocket = null
            if (!tls && lanServerSocket === socket) lanServerSocket = null
        }

        if (!tls && generation == listeningGeneration) {
            listener.onListeningChanged(false)
        }
    }
}
