/*
 * Runs the app's TransferRuntime against a second device in the same Robolectric process, with a
 * local RendezvousServer between them, and drives each transfer end to end. One test has the peer
 * send to the runtime's receiving code, one has the runtime send to a peer whose WebRTC cannot
 * start, and one has a browser-style client send over the web relay. Every test waits in
 * pumpUntil, which advances the main looper on real time and says yes to each verification, offer
 * or web question the runtime raises. Teardown runs the registered cleanups last-first, closes the
 * runtime's parts and clears its singleton, so the next test builds a new runtime.
 */
package com.selvenia.swiftdrop

import android.content.Context
import android.content.ContextWrapper
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.stubs.server.RendezvousServer
import com.selvenia.swiftdrop.stubs.websend.RelayPipe
import com.selvenia.swiftdrop.transfer.IncomingTransferOffer
import com.selvenia.swiftdrop.transfer.OutgoingFile
import com.selvenia.swiftdrop.transfer.ReceivedFile
import com.selvenia.swiftdrop.transfer.TransferClient
import com.selvenia.swiftdrop.transfer.TransferFileMetadata
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferServer
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.transfer.VerificationRequest
import com.selvenia.swiftdrop.transport.InternetConnection
import com.selvenia.swiftdrop.transport.InternetConnections
import com.selvenia.swiftdrop.transport.RelayCredentials
import com.selvenia.swiftdrop.transport.RendezvousClient
import com.selvenia.swiftdrop.web.security.WebSecureChannel
import java.io.DataOutputStream
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.SharedFilesProvider
import stubs.media.MediaStoreStandIn

/** Jobs 7, 8 and 9: the app's runtime on one side, a second device (its own identity) on the other, over the rendezvous stand-in. */
@RunWith(RobolectricTestRunner::class)
class CodeTransferJobsTest {
    /**
     * A new temporary folder for each test holds the trust file and every file that is sent.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The peer's match-polling loop and the browser send block, so they run here while the test
     * thread stays free to pump the looper.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Closers registered by the peers as they are built; stop runs them in reverse order.
     */
    private val cleanup = mutableListOf<() -> Unit>()
    private lateinit var server: RendezvousServer
    private lateinit var runtime: TransferRuntime

    @Before fun start() {
        server = RendezvousServer(host = "127.0.0.1", apiPort = 8444, webPort = 443, ttlSeconds = 120, log = {}).start()
        server.trustByDefault(folder.newFile("trust.p12"))
        runtime = TransferRuntime.get(app)
        // Paired with detach(this) in stop.
        runtime.attach(this)
    }

    @After fun stop() {
        // Reversed so later-built parts close first, and each closer is wrapped in runCatching so
        // one failing close neither skips the rest nor hides the test's own failure.
        cleanup.reversed().forEach { runCatching(it) }
        runtime.detach(this)
        // Gives whatever detach posted up to one second of looper time to run before the server
        // and session model are closed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        runtime.transferServer.close()
        runtime.receivingSessionModel.close()
        // Clears the private static instance field by reflection, so the next TransferRuntime.get
        // cannot hand back this closed runtime.
        TransferRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // shutdownNow interrupts tasks still running, such as a PeerReceiver loop that never saw a
        // match.
        pool.shutdownNow()
        server.close()
    }

    @Test fun receivesFilesSentToItsCodeOverTheDirectRoute() {
        // The session model has a code to join only once it reports WAITING.
        pumpUntil("the receiving code") { runtime.receivingSessionModel.status == ReceivingSessionStatus.WAITING }
        val bytes = Random(7).nextBytes(300_000)
        val file = folder.newFile("semester.jpg").apply { writeBytes(bytes) }
        val sender = PeerSender()
        // The peer joins the runtime's code through RendezvousClient, and sendOverInternet
        // connects with the credentials that join returns.
        val credentials = runBlocking { RendezvousClient().join(runtime.receivingSessionModel.session!!.code) }
        sender.client.sendOverInternet(app, "Mottagare via kod", credentials,
            listOf(OutgoingFile(SharedFilesProvider.uriOf(file), TransferFileMetadata(file.name, "image/jpeg", file.length()))))
        // Both conditions are needed, because the sender can reach SUCCESS before the runtime has
        // listed the received file.
        pumpUntil("the file to arrive") { sender.progress?.status == TransferStatus.SUCCESS && runtime.receivedFiles.isNotEmpty() }
        val received = runtime.receivedFiles.single()
        assertEquals("semester.jpg", received.displayName)
        // The bytes are read back through the content resolver, so the comparison covers what was
        // actually stored.
        assertArrayEquals(bytes, read(received))
        // Passing routeLog() as the message prints the whole route log if the check fails; only
        // p2p may be selected here.
        assertTrue(routeLog(), "route_selected=p2p" in routeLog() && "route_selected=wss" !in routeLog())
    }

    /**
     * The PeerReceiver's context throws when WebRTC is reached for, so the direct route cannot
     * start and only wss may be selected.
     */
    @Test fun sendsTheChosenFileToACodeOverTheRelayWhenTheDirectRouteCannotStart() {
        val bytes = Random(8).nextBytes(200_000)
        // chooseFile must come first, because joinWithCodeAndSend sends whatever file is chosen at
        // that moment.
        runtime.chooseFile(SharedFilesProvider.uriOf(folder.newFile("rapport.pdf").apply { writeBytes(bytes) }))
        val receiver = PeerReceiver()
        runtime.joinWithCodeAndSend(receiver.session.code)
        // receiver.files is set on the TransferServer's callback thread, so it is a volatile field
        // that is read here on each pass.
        pumpUntil("the send to finish") { runtime.sendProgress?.status == TransferStatus.SUCCESS && receiver.files != null }
        assertEquals("rapport.pdf", receiver.files!!.single().displayName)
        assertArrayEquals(bytes, read(receiver.files!!.single()))
        assertTrue(routeLog(), "route_selected=wss" in routeLog() && "route_selected=p2p" !in routeLog())
    }

    @Test fun receivesFilesFromAWebBrowserWithTheSameCode() {
        // The browser is started only after the session model shows this web status.
        pumpUntil("the web link") { runtime.receivingSessionModel.webStatus == "Webb: redo med samma kod" }
        val name = "webb-${System.nanoTime()}.txt"
        val bytes = Random(9).nextBytes(150_000)
        // webSend blocks on its channel, so it runs on the pool while this thread pumps the looper
        // and answers the runtime's web question.
        val browser = pool.submit { webSend(runtime.receivingSessionModel.session!!.code, name, bytes) }
        pumpUntil("the web transfer") { browser.isDone && runtime.receiveProgress?.status == TransferStatus.SUCCESS }
        // get rethrows any assertion or I/O failure raised inside webSend.
        browser.get()
        assertArrayEquals(bytes, MediaStoreStandIn.folder.walk().single { it.name == name }.readBytes())
    }

    /** Lets the main looper run with real time while the user says yes to every question the app asks. */
    private fun pumpUntil(what: String, done: () -> Boolean) {
        // The deadline is 60 seconds of real time, taken from nanoTime because the looper's clock
        // is advanced separately.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            runtime.pendingVerification?.let { runtime.respondToVerification(it, true) }
            // An offer is accepted only while the receive status is WAITING_FOR_ACCEPTANCE, so an
            // offer that is already accepted is not accepted again on a later pass.
            runtime.incomingOffer?.takeIf { runtime.receiveProgress?.status == TransferStatus.WAITING_FOR_ACCEPTANCE }?.let(runtime::acceptIncoming)
            runtime.webQuestion?.let { runtime.answerWeb(it, true) }
            // The real sleep gives the background threads time to work.
            Thread.sleep(20)
            // Idling the main looper for 20 ms then runs the callbacks those threads posted, which
            // is how runtime state changes become visible to done().
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * All messages logged under SwiftDropRoute so far, joined with ", ".
     */
    private fun routeLog() = ShadowLog.getLogsForTag("SwiftDropRoute").joinToString { it.msg }

    /**
     * The !! fails the test if the resolver cannot open the received file's uri.
     */
    private fun read(file: ReceivedFile) = app.contentResolver.openInputStream(file.uri)!!.use { it.readBytes() }

    /**
     * Binds port 0 to have the OS choose a port, then closes the socket and returns the number.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Another phone sending to a code: its own identity and trust. */
    private inner class PeerSender {
        /**
         * Written on the client's callback thread and read by pumpUntil on the test thread, hence
         * volatile.
         */
        @Volatile var progress: TransferProgress? = null
        lateinit var client: TransferClient

        init {
            // peer_identity and peer_trust give the peer its own key and trust list, apart from
            // the runtime's.
            client = TransferClient(app.contentResolver, DeviceIdentity(app, "peer_identity"), TrustedDeviceStore(app, "peer_trust"),
                "peer-device", "Kims telefon", object : TransferClient.Listener {
                    override fun onProgress(progress: TransferProgress) { this@PeerSender.progress = progress }
                    // Approves each verification at once, as pumpUntil does for the runtime's
                    // side.
                    override fun onVerificationRequired(request: VerificationRequest) = client.respondToVerification(request.id, true)
                    override fun onTrustChanged(discoveryId: String) = Unit
                })
            cleanup += client::close
        }
    }

    /** Another phone receiving by code, on which WebRTC cannot start. */
    private inner class PeerReceiver {
        /**
         * Set once, from onReceiveCompleted on the server's thread.
         */
        @Volatile var files: List<ReceivedFile>? = null
        private val port = freePort()
        private lateinit var transferServer: TransferServer
        private val gateway = UnifiedReceivingGateway()
        /**
         * The session is created while the object is built, so its code is ready to be passed to
         * joinWithCodeAndSend.
         */
        val session = runBlocking { gateway.create() }
        /**
         * Set by the pool task and read by the cleanup on the test thread.
         */
        @Volatile private var connection: InternetConnection? = null
        /**
         * Every call to getApplicationContext on this context throws, and that is how WebRTC is
         * kept from starting while all else uses app.
         */
        private val noWebRtc = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = throw IllegalStateException("WebRTC unavailable")
        }

        init {
            transferServer = TransferServer(app, port, DeviceIdentity(app, "peer_identity"), TrustedDeviceStore(app, "peer_trust"),
                "peer-device", "Kims telefon", object : TransferServer.Listener {
                    // Accepts each incoming offer without a prompt.
                    override fun onIncomingOffer(offer: IncomingTransferOffer, autoAccepted: Boolean) = transferServer.respond(offer.id, true)
                    override fun onVerificationRequired(request: VerificationRequest) = transferServer.respondToVerification(request.id, true)
                    override fun onReceiveCompleted(offer: IncomingTransferOffer, files: List<ReceivedFile>) { this@PeerReceiver.files = files }
                    override fun onListeningChanged(isListening: Boolean) = Unit
                    override fun onReceiveProgress(offer: IncomingTransferOffer, progress: TransferProgress) = Unit
                    override fun onReceiveError(offer: IncomingTransferOffer?, message: String) = Unit
                    override fun onTrustChanged(discoveryId: String) = Unit
                }, lanPort = freePort())
            transferServer.start()
            pool.submit {
                runBlocking {
                    // Polls the gateway every 200 ms until the runtime has joined the session's
                    // code.
                    while (!gateway.state(session).matched) delay(200)
                    // Once matched, opens the receiving side's connection as Side A with the
                    // session's relay token, aimed at this peer's transfer server port.
                    connection = InternetConnections.forReceiver(noWebRtc, RelayCredentials(session.sessionId, RelayCredentials.Side.A, session.relayToken), port)
                }
            }
            // connection is still null if no match ever happened, hence the safe call.
            cleanup += { connection?.close(); transferServer.close() }
        }
    }

    /** The browser's part (as the web sender stand-in does it): joins web-v1, takes side B of the web relay, offers one file. */
    private fun webSend(code: String, name: String, bytes: ByteArray) {
        // A plain OkHttpClient, without the access header that WebEndpoints.client adds.
        val http = OkHttpClient()
        // security_mode web-v1 marks the join as the web client's; the reply carries the session
        // id and the B-side relay token.
        val join = JSONObject().put("code", code).put("security_mode", "web-v1").toString().toRequestBody("application/json".toMediaType())
        val joined = http.newCall(Request.Builder().url("https://rendezvous.example/api/sessions/join").post(join).build()).execute()
            .use { JSONObject(it.body!!.string()) }
        val sessionId = joined.getString("session_id")
        // awaitReady blocks until the relay pipe is ready, so the handshake below does not begin
        // on a pipe that is still opening.
        val pipe = RelayPipe(http, sessionId, joined.getString("relay_token_b")).apply { awaitReady() }
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // The signer signs whatever bytes the handshake passes it with a new P-256 key and
        // SHA256withECDSA.
        val signer = WebSecureChannel.Signer { Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(it); sign() } }
        // use closes the channel when the block ends or an assertion throws; the pipe is closed
        // after it.
        WebSecureChannel.connect(pipe.input, pipe.output, true, sessionId, "browser-1", "Webbläsare", keys.public.encoded, signer) { true }.use { channel ->
            fun record(write: DataOutputStream.() -> Unit) = channel.output.run { write(); flush() }
            // Writes a string as its UTF-8 byte count followed by the bytes.
            fun DataOutputStream.text(value: String) = value.toByteArray().let { writeInt(it.size); write(it) }
            // Reads one unsigned byte at a time, skips any number of 0x10 bytes and returns the
            // first other byte.
            fun reply(): Int = generateSequence { channel.input.readUnsignedByte() }.first { it != 0x10 }
            // Header fields in order: the SWIFTDROP bytes, the int 2, the byte 1, the sender's
            // name, the int 1, then the file's name, its type text/plain and its length.
            record { write("SWIFTDROP".toByteArray()); writeInt(2); writeByte(1); text("Webbläsare"); writeInt(1); text(name); text("text/plain"); writeLong(bytes.size.toLong()) }
            assertEquals(2, reply())
            record { writeByte(4); writeInt(0) }
            // For 150,000 bytes the offsets are 0, 60,000 and 120,000, giving chunks of 60,000,
            // 60,000 and 30,000 bytes, each written after its length.
            for (offset in bytes.indices step 60_000) record { minOf(60_000, bytes.size - offset).let { writeInt(it); write(bytes, offset, it) } }
            // A zero length follows the last chunk.
            record { writeInt(0) }
            record { writeByte(5) }
            // After the closing byte 5 the receiver must answer with 6.
            assertEquals(6, reply())
        }
        pipe.close()
    }
}
