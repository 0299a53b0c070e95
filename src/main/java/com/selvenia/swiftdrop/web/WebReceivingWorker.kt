/*
 * Receives files from a browser peer through a relay. It opens a pair of loopback sockets, bridges
 * one end to a WSS relay as side A, and runs an authenticated secure channel over the other end.
 * The user checks the peer's fingerprint and session code, then accepts the offered list, and
 * files are written through a store session that commits or rolls back. Status text and progress
 * leave only through the constructor callbacks. close() from another thread tears down the sockets
 * and relay so blocked I/O unwinds, and the finally block releases the session and the network
 * client.
 */
package com.selvenia.swiftdrop.web

import android.content.Context
import com.selvenia.swiftdrop.formatFileSize
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustState
import com.selvenia.swiftdrop.security.TrustedDevice
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.transfer.ProgressGate
import com.selvenia.swiftdrop.transfer.ReceivedFileStore
import com.selvenia.swiftdrop.transfer.TransferFileMetadata
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.RelayCredentials
import com.selvenia.swiftdrop.transport.WebRendezvousClient
import com.selvenia.swiftdrop.transport.WssRelayTransport
import com.selvenia.swiftdrop.web.security.WebSecureChannel
import com.selvenia.swiftdrop.web.transfer.WebFileReceiver
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The callbacks are called on the IO dispatcher thread, and confirm blocks that thread until it
 * returns the user's (title, body) answer.
 */
class WebReceivingWorker(
    private val context: Context,
    private val report: (String) -> Unit,
    private val confirm: (String, String) -> Boolean,
    private val progress: (TransferProgress) -> Unit,
    private val connected: () -> Unit,
    private val offer: (List<TransferFileMetadata>) -> Unit,
) : AutoCloseable {
    /**
     * Volatile because close() runs on a different thread from receive(), which writes this field.
     */
    @Volatile
    private var connection: AutoCloseable? = null
    private val trust = TrustedDeviceStore(context, "peerhopper_web_trust_v1")
    private val identity = DeviceIdentity(context)

    /**
     * Ordinary failures end as an ERROR progress and a report rather than an exception, while
     * cancellation is rethrown after reporting CANCELLED or SUCCESS.
     */
    suspend fun receive(session: CreatedRendezvousSession, accessToken: String) = withContext(Dispatchers.IO) {
        val network = WebEndpoints.client(accessToken)
        val api = WebRendezvousClient("https://rendezvous.example/api", network)
        var transport: WssRelayTransport? = null
        var loopback: Socket? = null
        var saved = false
        try {
            val (local, remote) = openWebLoopbackSockets()
            loopback = local
            // A read that waits more than 65 seconds fails with a socket timeout, so a silent peer
            // becomes an error instead of a hang.
            local.soTimeout = 65_000
            // Lets close() tear down the sockets and relay while the transfer is blocked on I/O.
            connection = AutoCloseable { runCatching { local.close() }; runCatching { remote.close() }; transport?.close() }
            // connection is set before this call, so a close() during the relay connect still
            // closes both sockets. The closure reads transport when it runs, so it is null until
            // this assignment completes.
            transport = WssRelayTransport.connectInternal(
                remote,
                RelayCredentials(session.sessionId, RelayCredentials.Side.A, session.relayToken),
                "wss://rendezvous.example/relay/ws",
                network,
            )
            // Stops a cancelled receive before the user is shown any prompt.
            ensureActive()
            connected()
            report("Säkerhetshandskakning pågår…")
            // The trailing lambda gets the peer's details during the handshake. It throws on a
            // changed identity and otherwise returns the user's answer from confirm.
            WebSecureChannel.connect(
                local.getInputStream(),
                local.getOutputStream(),
                false,
                session.sessionId,
                getDeviceId(),
                "PeerHopper",
                identity.publicKeyBytes,
                WebSecureChannel.Signer { identity.signSession(it) },
            ) { peer ->
                if (trust.trustState(peer.id, peer.fingerprint) == TrustState.IDENTITY_CHANGED) {
                    // The user is never asked in this case, and the exception reaches the catch
                    // below as an ERROR.
                    throw SecurityException("Identitetsnyckeln har ändrats. Anslutningen blockeras.")
                }
                report("Verifiera Peerhopper Web på båda skärmarna")
                // Values are split into groups of 8 characters, so "abcdefgh12345678" is shown as
                // "abcdefgh 12345678".
                confirm(
                    "Verifiera motparten",
                    "Enhet: ${peer.name}\nNyckelfingeravtryck:\n${peer.fingerprint.chunked(8).joinToString(" ")}\n\n" +
                        "Jämför HELA sessionsvärdet med webbläsaren via en betrodd kanal:\n${peer.verificationCode.chunked(8).joinToString(" ")}\n\n" +
                        "Godkänn endast om alla grupper matchar. Koden med sex siffror bevisar inte identiteten.",
                )
            }.use { channel ->
                ensureActive()
                // The peer is stored only after the handshake succeeded and the user confirmed, so
                // later trustState checks compare against this fingerprint.
                trust.trust(TrustedDevice(channel.peer.id, channel.peer.name, channel.peer.fingerprint))
                val fileStore = ReceivedFileStore(context)
                val gate = ProgressGate(250_000_000L)
                // files, lastProgress, currentFile and receivedBeforeCurrent are shared by the
                // listener callbacks. accept fills files, and progress moves the file cursor
                // forward.
                var files = emptyList<TransferFileMetadata>()
                var lastProgress = TransferProgress(TransferStatus.WAITING_FOR_ACCEPTANCE)
                var currentFile = 0
                var receivedBeforeCurrent = 0L
                WebFileReceiver.receive(
                    channel,
                    WebFileReceiver.Storage { metadata ->
                        val txn = fileStore.createSession(metadata.map { TransferFileMetadata(it.name, it.mimeType, it.size) })
                        object : WebFileReceiver.Session {
                            override fun open(fileId: Int) = txn.open(fileId)
                            override fun commit() {
                                // A cancelled receive throws here, so nothing is committed after
                                // cancellation.
                                ensureActive()
                                txn.commit()
                            }
                            override fun rollback() = txn.rollback()
                        }
                    },
                    object : WebFileReceiver.Listener {
                        override fun accept(fileList: List<WebFileReceiver.FileInfo>): Boolean {
                            // For example, 101 files or a total above 1024^4 bytes throws
                            // IllegalArgumentException. That ends the receive as an ERROR before
                            // the user is asked.
                            require(fileList.size <= 100 && fileList.sumOf { it.size } <= 1024L * 1024 * 1024 * 1024) { "Högst 100 filer och 1 TiB totalt" }
                            files = fileList.map { TransferFileMetadata(it.name, it.mimeType, it.size) }
                            ensureActive()
                            offer(files)
                            val accepted = confirm("Acceptera filer?", fileList.joinToString("\n") { "${it.name} · ${formatFileSize(it.size)}" })
                            if (!accepted) {
                                progress(TransferProgress(TransferStatus.REJECTED))
                                report("Mottagningen avvisades.")
                            } else {
                                // File indexes shown to the user start at 1.
                                lastProgress = TransferProgress(
                                    TransferStatus.TRANSFERRING,
                                    fileList.firstOrNull()?.name,
                                    totalBytes = fileList.sumOf { it.size },
                                    currentFileIndex = 1,
                                )
                                progress(lastProgress)
                            }
                            return accepted
                        }

                        override fun progress(completed: Long, total: Long) {
                            ensureActive()
                            // Updates are dropped until the gate is due, but the final one, where
                            // completed equals total, always goes out.
                            if (!gate.due() && completed != total) return
                            // Sizes [100, 50, 30] with completed 170 move the cursor past 100,
                            // then past 150, and stop at the last file, so index 3 is reported.
                            // Because the test is strict, completed 100 still shows file 1, and
                            // the cursor never passes the last file.
                            while (currentFile < files.lastIndex && completed > receivedBeforeCurrent + files[currentFile].size) {
                                receivedBeforeCurrent += files[currentFile].size
                                currentFile++
                            }
                            lastProgress = TransferProgress(
                                TransferStatus.TRANSFERRING,
                                files.getOrNull(currentFile)?.name,
                                completed,
                                total,
                                currentFileIndex = currentFile + 1,
                            )
                            progress(lastProgress)
                        }

                        override fun committed(sha256: List<String>) {
                            // Set first so that a failure after the commit is still reported as
                            // SUCCESS by the catch below.
                            saved = true
                            lastProgress = lastProgress.copy(
                                status = TransferStatus.SUCCESS,
                                currentFileName = files.lastOrNull()?.name,
                                transferredBytes = files.sumOf { it.size },
                                currentFileIndex = files.size,
                            )
                            progress(lastProgress)
                            report("Filer sparade i Download/PeerHopper.")
                        }
                    },
                )
            }
        } catch (cause: Exception) {
            // Any exception while the coroutine is no longer active, such as a socket closed by
            // close() during cancellation, counts as cancellation. It is rethrown as a
            // CancellationException that wraps the original.
            if (cause is CancellationException || !currentCoroutineContext().isActive) {
                progress(TransferProgress(if (saved) TransferStatus.SUCCESS else TransferStatus.CANCELLED))
                report(if (saved) "Filerna är sparade." else "Mottagningen avbröts.")
                throw (cause as? CancellationException ?: CancellationException("Mottagningen avbröts", cause))
            } else {
                // saved being true here means the files are stored but a later step failed, so the
                // status stays SUCCESS.
                progress(TransferProgress(if (saved) TransferStatus.SUCCESS else TransferStatus.ERROR))
                report(if (saved) "Filerna är sparade, men slutbekräftelsen kunde inte levereras." else "Webbmottagningen avbröts. Försök igen och verifiera motparten.")
            }
        } finally {
            // Unless cancelled, the last record (done, rejected) drains to the relay before it closes.
            if (currentCoroutineContext().isActive) runCatching { loopback?.close(); transport?.awaitStopped() }
            // Closes the sockets and relay through the stored closure, then clears the field so a
            // later outside close() does nothing.
            close()
            connection = null
            runCatching { transport?.close() }
            runCatching { loopback?.close() }
            // Best-effort release of the rendezvous session, even when the receive was cancelled.
            withContext(NonCancellable) { withTimeoutOrNull(5_000) { runCatching { api.cancel(session) } } }
            // Cancels pending calls, stops the dispatcher's threads and evicts pooled connections,
            // so the client does not keep running after this receive.
            network.dispatcher.cancelAll()
            network.dispatcher.executorService.shutdown()
            network.connectionPool.evictAll()
        }
    }

    /**
     * Errors from closing are ignored. Before the connection is set, or after cleanup, this does
     * nothing.
     */
    override fun close() { runCatching { connection?.close() } }

    private fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("peerhopper_web_identity", Context.MODE_PRIVATE)
        // The id is made once and written with a synchronous commit(). If the write fails, check
        // throws, so an id that was not saved is never returned.
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { check(prefs.edit().putString("id", it).commit()) }
    }
}
