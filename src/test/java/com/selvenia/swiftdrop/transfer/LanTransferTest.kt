package com.selvenia.swiftdrop.transfer

import android.os.Environment
import android.os.Looper
import com.selvenia.swiftdrop.SharedFile
import com.selvenia.swiftdrop.TransferRuntime
import com.selvenia.swiftdrop.TransferService
import com.selvenia.swiftdrop.discovery.SwiftDropDevice
import com.selvenia.swiftdrop.lan.AuthenticatedLanPresence
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustedDevice
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SharedFilesProvider
import stubs.media.MediaStoreStandIn

/** Two phones on loopback: each a TransferServer and a TransferClient over its own identity and trust stores, as TransferRuntime builds them. */
@RunWith(RobolectricTestRunner::class)
class LanTransferTest {
    /**
     * Gives each test a fresh directory for the source files it sends.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Received files end up under this folder, and storedFiles walks it recursively.
     */
    private val downloads = File(MediaStoreStandIn.folder, Environment.DIRECTORY_DOWNLOADS)
    private val closers = mutableListOf<() -> Unit>()

    /**
     * Removes files left by earlier tests so that storedFiles counts only what this test received.
     */
    @Before fun emptyDownloads() { downloads.deleteRecursively() }

    @After fun close() {
        // Closers run in the order they were registered.
        closers.forEach { it() }
        // Clears the private static instance so the next TransferRuntime.get builds a new runtime
        // instead of carrying state over from this test.
        TransferRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Inner class so it can use app, freePort and closers. The default alias and trust scope are
     * per id, which gives each peer its own key and trust store; passing the runtime's alias and
     * scope instead makes the peer share them with the runtime.
     */
    private inner class Peer(
        val id: String,
        val name: String,
        alias: String = "key-$id",
        trustScope: String = "lan-trust-$id",
    ) : TransferClient.Listener, TransferServer.Listener {
        val identity = DeviceIdentity(app, alias)
        val lanTrust = TrustedDeviceStore(app, trustScope)
        /**
         * Passed to both this peer's server and its client, and kept apart from lanTrust.
         */
        private val tlsTrust = TrustedDeviceStore(app, "tls-trust-$id")
        /**
         * The answer given to every verification prompt, on whichever side raised it.
         */
        var trusts = true
        /**
         * An offer that was not auto-accepted is answered with this value: true accepts, false
         * rejects.
         */
        var accepts: Boolean? = true // null: the offer stays unanswered
        /**
         * Volatile so that a value written in the onIncomingOffer callback is visible when the
         * test thread reads it.
         */
        @Volatile var unanswered: IncomingTransferOffer? = null
        var cancels = false
        val prompts = LinkedBlockingQueue<VerificationRequest>()
        val offers = LinkedBlockingQueue<Boolean>()
        /**
         * Holds terminal results as strings. On the sending side each is a status name plus its
         * optional message, from onProgress. On the receiving side each is "SUCCESS", "REJECTED"
         * or "ERROR <message>".
         */
        val outcomes = LinkedBlockingQueue<String>()
        var stored = emptyList<ReceivedFile>()
        /**
         * Released by onListeningChanged(true). serverLazy waits on it, so `server` returns only
         * once the server is listening.
         */
        private val listening = CountDownLatch(1)
        /**
         * The port that listed() advertises to the other peer. The server's first port argument is
         * a separate freePort.
         */
        private val lanPort = freePort()
        /**
         * Creates the server, registers its close, starts it and blocks for up to 20 s until it
         * reports listening; an assertion fails if it never does. The first read of `server`,
         * through listed, send or respond, runs this block.
         */
        private val serverLazy = lazy {
            TransferServer(app, freePort(), identity, tlsTrust, id, name, this, lanTrust, lanPort).also {
                closers += it::close
                it.start()
                assertTrue("listening", listening.await(20, SECONDS))
            }
        }
        val server by serverLazy
        private var client: TransferClient? = null

        /** How the other phone lists this one once discovered (its server listening). */
        fun listed(id: String = this.id): SwiftDropDevice {
            // Read only for its side effect: the server is listening before the listing is handed
            // out.
            server
            // The id parameter lets a send claim a discovery id other than the server's own, which
            // aWrongPeerOrAChangedIdentityIsRefusedWithoutAsking relies on.
            return SwiftDropDevice(id, name, name, listOf("127.0.0.1"), lanPort, fastLan = true)
        }

        /**
         * Requires an earlier send; with no client, `!!` throws.
         */
        fun cancelSend() = client!!.cancelTransfer()

        /** A new client for each send, as TransferRuntime.sendFiles makes, once [to] has finished its last connection. */
        fun send(to: Peer, vararg files: Pair<File, Long>, asId: String = to.id) {
            // Five seconds, in nanoseconds.
            val deadline = System.nanoTime() + 5_000_000_000
            // Waits for the receiver's server to drop its earlier connections. After five seconds
            // it goes ahead anyway.
            while (to.server.sockets.isNotEmpty() && System.nanoTime() < deadline) Thread.sleep(10)
            // Closes this peer's previous client before replacing it.
            client?.close()
            client = TransferClient(app.contentResolver, identity, tlsTrust, id, name, this, lanTrust).also { closers += it::close }
            // The declared size is passed separately from the file, so a test can declare more
            // bytes than the file holds. The MIME type is always application/octet-stream.
            client!!.send(to.listed(asId), files.map { (file, size) ->
                OutgoingFile(SharedFilesProvider.uriOf(file), TransferFileMetadata(file.name, "application/octet-stream", size))
            })
        }

        /**
         * Returns null after 20 s, so an outcome that never arrives fails the assertion instead of
         * hanging the test.
         */
        fun outcome(): String? = outcomes.poll(20, SECONDS)

        override fun onProgress(progress: TransferProgress) {
            // WAITING_FOR_ACCEPTANCE and TRANSFERRING are skipped, so only final statuses are
            // recorded. A status with a message becomes for example "REJECTED <message>"; one
            // without becomes just "CANCELLED".
            if (progress.status != TransferStatus.WAITING_FOR_ACCEPTANCE && progress.status != TransferStatus.TRANSFERRING) {
                outcomes += listOfNotNull(progress.status.name, progress.message).joinToString(" ")
            }
        }

        override fun onVerificationRequired(request: VerificationRequest) {
            prompts += request
            // The same listener serves both roles, so the answer is passed to the client if one
            // exists.
            client?.respondToVerification(request.id, trusts)
            // The server is answered only if it already exists; a peer that only sends never
            // starts one just to answer.
            if (serverLazy.isInitialized()) server.respondToVerification(request.id, trusts)
        }

        override fun onTrustChanged(discoveryId: String) = Unit
        override fun onListeningChanged(isListening: Boolean) { if (isListening) listening.countDown() }

        override fun onIncomingOffer(offer: IncomingTransferOffer, autoAccepted: Boolean) {
            // Auto-accepted offers need no answer. Otherwise accepts is sent at once; when accepts
            // is null the offer is stored in unanswered for the test to answer later.
            if (!autoAccepted) accepts?.let { server.respond(offer.id, it) } ?: run { unanswered = offer }
            // false means the offer needed the user's answer; true means it was auto-accepted.
            offers += autoAccepted
        }

        override fun onReceiveProgress(offer: IncomingTransferOffer, progress: TransferProgress) {
            // With cancels set, the receiver cancels at its first TRANSFERRING report.
            if (cancels && progress.status == TransferStatus.TRANSFERRING) server.cancelCurrentTransfer()
            // The receiver records REJECTED without a message, unlike the sender's entry.
            if (progress.status == TransferStatus.REJECTED) outcomes += "REJECTED"
        }

        override fun onReceiveCompleted(offer: IncomingTransferOffer, files: List<ReceivedFile>) {
            // In the order the receive callback lists them, which tests compare against the send
            // order.
            stored = files
            outcomes += "SUCCESS"
        }

        /**
         * The offer is null when the error came before any offer existed.
         */
        override fun onReceiveError(offer: IncomingTransferOffer?, message: String) { outcomes += "ERROR $message" }
    }

    /** The files MediaStore now holds under Download (received files land in a folder there). */
    private fun storedFiles() = downloads.walk().filter(File::isFile).toList()

    /**
     * Binds an ephemeral port, releases it and returns its number for a server to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Seeding Random with the size makes the contents depend only on the size, so the same size
     * always gives the same bytes.
     */
    private fun file(name: String, size: Int) = File(folder.root, name).apply { writeBytes(Random(size).nextBytes(size)) }

    /** Runs the main looper (where the runtime and presence publish) until [done], for up to 20 s. */
    private fun awaitOnMain(done: () -> Boolean): Boolean {
        // 400 rounds of 50 ms add up to the 20 s limit.
        repeat(400) {
            // Runs the tasks posted to the main looper, which is where the runtime's and
            // presence's updates are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun pair(a: Peer, b: Peer) {
        // Writes each side's fingerprint into the other's LAN trust store, so later sends skip
        // pairing.
        a.lanTrust.trust(TrustedDevice(b.id, b.name, b.identity.fingerprint))
        b.lanTrust.trust(TrustedDevice(a.id, a.name, a.identity.fingerprint))
    }

    /**
     * The peers are unpaired, so Bob is asked about the offer. Two of the files are both named
     * anteckning.txt, from different folders, which checks that the second gets a numbered name.
     */
    @Test fun sendIsAskedAcceptedAndStoredByteForByte() {
        val alice = Peer("alice", "Alice")
        val bob = Peer("bob", "Bob")
        val photo = file("semester.jpg", 700_000)
        val note = file("anteckning.txt", 12)
        // Same name as note but different content, so a mix-up between the two would fail the byte
        // comparison.
        val otherNote = File(folder.newFolder(), "anteckning.txt").apply { writeText("en annan") }

        alice.send(bob, photo to photo.length(), note to note.length(), otherNote to otherNote.length())

        assertEquals("SUCCESS", alice.outcome())
        assertEquals("SUCCESS", bob.outcome())
        // false: the offer was put to Bob rather than auto-accepted.
        assertEquals(false, bob.offers.poll())
        assertEquals(listOf("semester.jpg", "anteckning.txt", "anteckning (2).txt"), bob.stored.map { it.displayName })
        listOf(photo, note, otherNote).zip(bob.stored).forEach { (sent, stored) ->
            assertArrayEquals(sent.readBytes(), app.contentResolver.openInputStream(stored.uri)!!.use { it.readBytes() })
            // Checks each file again as a plain file under Download.
            assertArrayEquals(sent.readBytes(), storedFiles().single { it.name == stored.displayName }.readBytes())
        }
        // Exactly the three files sent, and nothing else.
        assertEquals(3, storedFiles().size)
    }

    @Test fun rejectedOfferEndsBothSidesAndStoresNothing() {
        val alice = Peer("alice", "Alice")
        val bob = Peer("bob", "Bob").apply { accepts = false }
        val photo = file("semester.jpg", 1_000)

        alice.send(bob, photo to photo.length())

        // The sender's outcome carries the receiver's rejection message; the receiver records a
        // bare REJECTED.
        assertEquals("REJECTED Mottagaren avvisade överföringen", alice.outcome())
        assertEquals("REJECTED", bob.outcome())
        assertEquals(emptyList<File>(), storedFiles())
    }

    @Test fun cancelOnEitherSideEndsBothAndStoresNothing() {
        val alice = Peer("alice", "Alice")
        // Bob leaves the offer unanswered, so the transfer is still waiting when Alice cancels.
        val bob = Peer("bob", "Bob").apply { accepts = null }
        val big = file("film.mp4", 8_000_000)

        alice.send(bob, big to big.length())
        // Blocks until the offer has reached Bob, so the cancel below happens while it is pending.
        assertEquals(false, bob.offers.poll(20, SECONDS))
        alice.cancelSend()
        // Checks only the status, whatever message follows it.
        assertEquals("CANCELLED", alice.outcome()?.substringBefore(" "))
        // Bob answers the offer the sender has left.
        bob.server.respond(bob.unanswered!!.id, true)
        // Answering an offer whose sender has already left ends in an error on Bob's side.
        assertTrue(bob.outcome()!!.startsWith("ERROR"))

        // The second round cancels from the receiving side, at Bob's first progress report. The 8
        // MB file keeps the transfer running long enough for that.
        bob.cancels = true
        alice.send(bob, big to big.length())
        assertTrue(alice.outcome()!!.startsWith("ERROR"))
        assertEquals("ERROR Mottagningen avbröts", bob.outcome())
        assertEquals(emptyList<File>(), storedFiles())
    }

    @Test fun sendFromTheRuntimeKeepsItsLeaseInTheBackgroundUntilItEnds() {
        val runtime = TransferRuntime.get(app)
        val bob = Peer("bob", "Bob")
        val discovery = runtime.peerDiscovery
        // Trust is written both ways: the runtime's fast-LAN store trusts Bob, and Bob trusts the
        // runtime's default identity under its local discovery id. That makes the runtime's send
        // need no pairing.
        TrustedDeviceStore(app, "peerhopper_fast_lan_trust_v1").trust(TrustedDevice(bob.id, bob.name, bob.identity.fingerprint))
        bob.lanTrust.trust(TrustedDevice(discovery.localDeviceId, discovery.localDeviceName, DeviceIdentity(app).fingerprint))
        val photo = file("semester.jpg", 300_000)
        // The send starts while the activity counts as started; it is then marked stopped, so the
        // send must keep going in the background.
        runtime.activityStarted = true
        runtime.sharedFiles = listOf(SharedFile(SharedFilesProvider.uriOf(photo), photo.name, "image/jpeg", photo.length()))

        runtime.selectRecipient(bob.listed())
        runtime.activityStarted = false

        // The "send" lease is already held when selectRecipient returns.
        assertEquals(setOf("send"), runtime.leases)
        // Holding the lease with the activity stopped has started TransferService.
        assertEquals(TransferService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals("SUCCESS", bob.outcome())
        assertArrayEquals(photo.readBytes(), storedFiles().single().readBytes())
        // Waits on the main looper, where the runtime publishes progress, until the lease is
        // released with SUCCESS.
        assertTrue(awaitOnMain { runtime.leases.isEmpty() && runtime.sendProgress?.status == TransferStatus.SUCCESS })
        // Releasing the last lease stopped the service.
        assertEquals(TransferService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test fun aSendCancelledInTheRuntimeReleasesItsLeaseAndTheNextSendRuns() {
        val runtime = TransferRuntime.get(app)
        val bob = Peer("bob", "Bob")
        // No trust is set up here, so the runtime's send stops at a verification prompt.
        val photo = file("semester.jpg", 1_000)
        runtime.activityStarted = true
        runtime.sharedFiles = listOf(SharedFile(SharedFilesProvider.uriOf(photo), photo.name, "image/jpeg", photo.length()))

        runtime.selectRecipient(bob.listed())
        // Cancels only after the prompt is showing, so the cancel hits a send that holds its
        // lease.
        assertTrue(awaitOnMain { runtime.pendingVerification != null })
        runtime.cancelSend()

        assertTrue(awaitOnMain { runtime.leases.isEmpty() })
        assertEquals(TransferStatus.CANCELLED, runtime.sendProgress?.status)
        runtime.selectRecipient(bob.listed())
        assertTrue(awaitOnMain {
            // Answers the prompt from inside the wait, so it is accepted as soon as the runtime
            // publishes it.
            runtime.pendingVerification?.let { runtime.respondToVerification(it, true) }
            runtime.leases.isEmpty() && runtime.sendProgress?.status == TransferStatus.SUCCESS
        })
        // Resets the flag set at the start of the test.
        runtime.activityStarted = false
    }

    @Test fun pairingAsksBothUsersTheSameCodeAndStoresTrustOnlyWhenBothAgree() {
        val alice = Peer("alice", "Alice")
        // Bob turns down the first pairing, so both sides fail and neither side stores trust.
        val bob = Peer("bob", "Bob").apply { trusts = false }
        val photo = file("semester.jpg", 1_000)

        alice.send(bob, photo to photo.length())
        assertEquals("ERROR Parningen avvisades eller avbröts", alice.outcome())
        assertEquals("ERROR Parningen avvisades eller avbröts", bob.outcome())
        // single() also asserts that each side was asked exactly once.
        val (asked, answered) = alice.prompts.single() to bob.prompts.single()
        // Alice's prompt is a pairing prompt about bob.
        assertEquals(listOf("bob", true), listOf(asked.peerDiscoveryId, asked.pairing))
        // Both users are shown the same verification code.
        assertEquals(asked.verificationCode, answered.verificationCode)
        assertFalse(alice.lanTrust.isKnown("bob") || bob.lanTrust.isKnown("alice"))

        bob.trusts = true
        alice.prompts.clear(); bob.prompts.clear()
        alice.send(bob, photo to photo.length())
        assertEquals("SUCCESS", alice.outcome())
        assertEquals(alice.prompts.single().verificationCode, bob.prompts.single().verificationCode)
        // Once both agree, each side stores the other's real fingerprint.
        assertEquals(bob.identity.fingerprint, alice.lanTrust.find("bob")?.publicKeyFingerprint)
        assertEquals(alice.identity.fingerprint, bob.lanTrust.find("alice")?.publicKeyFingerprint)

        // Now paired: the next send asks nobody and is accepted without a question.
        alice.prompts.clear(); bob.prompts.clear(); bob.offers.clear(); bob.outcomes.clear()
        alice.send(bob, photo to photo.length())
        assertEquals("SUCCESS", alice.outcome())
        assertEquals(true, bob.offers.poll())
        assertEquals("SUCCESS", bob.outcome())
        // The second send already stored semester.jpg in Download, so this copy is numbered.
        assertEquals("semester (2).jpg", bob.stored.single().displayName)
        assertTrue(alice.prompts.isEmpty() && bob.prompts.isEmpty())
    }

    @Test fun forgetInTheRuntimeMakesBothSidesPairAgain() {
        val runtime = TransferRuntime.get(app)
        // Bob is this phone: the runtime's own identity and fast-LAN trust store.
        val bob = Peer("bob", "Bob", DeviceIdentity.DEFAULT_KEY_ALIAS, "peerhopper_fast_lan_trust_v1")
        val alice = Peer("alice", "Alice")
        pair(alice, bob)
        // Marked authenticated, as presence marks peers paired on both sides, before asking the
        // runtime whether it knows Alice.
        val aliceListed = alice.listed().copy(authenticated = true)
        assertTrue(runtime.isKnownPeer(aliceListed))

        runtime.forgetDevice(aliceListed)

        assertFalse(runtime.isKnownPeer(aliceListed))
        val photo = file("semester.jpg", 1_000)
        // Alice still trusts Bob, but Bob no longer trusts her, so the send asks both users to
        // pair again.
        alice.send(bob, photo to photo.length())
        assertEquals("SUCCESS", alice.outcome())
        assertTrue(alice.prompts.single().pairing && bob.prompts.single().pairing)
        // Bob's acceptance wrote Alice back into the store the runtime reads.
        assertTrue(runtime.isKnownPeer(aliceListed))
    }

    @Test fun aWrongPeerOrAChangedIdentityIsRefusedWithoutAsking() {
        val alice = Peer("alice", "Alice")
        val bob = Peer("bob", "Bob")
        pair(alice, bob)
        val photo = file("semester.jpg", 1_000)

        // The listing claims id carl while bob's server answers, so the sender refuses the
        // recipient's identity.
        alice.send(bob, photo to photo.length(), asId = "carl")
        assertEquals("ERROR Mottagarens identitet stämmer inte", alice.outcome())
        assertTrue(bob.outcome()!!.startsWith("ERROR"))

        // Trusting alice again with another fingerprint replaces Bob's record, so Alice's real key
        // no longer matches it.
        bob.lanTrust.trust(TrustedDevice("alice", "Alice", "0".repeat(64)))
        alice.send(bob, photo to photo.length())
        assertTrue(alice.outcome()!!.startsWith("ERROR"))
        assertEquals("ERROR Enhetens identitet har ändrats. Glöm enheten och para om den efter kontroll.", bob.outcome())
        // Neither refusal asks a user, and Bob never receives an offer.
        assertTrue(alice.prompts.isEmpty() && bob.prompts.isEmpty())
        assertTrue(bob.offers.isEmpty())
    }

    @Test fun aFileEndingBeforeItsDeclaredSizeFailsBothSidesAndIsRolledBack() {
        val alice = Peer("alice", "Alice")
        val bob = Peer("bob", "Bob")
        pair(alice, bob)
        val whole = file("hel.txt", 300_000)
        val short = file("kort.txt", 1_000)

        // The second file declares ten bytes more than it holds, so its stream ends early.
        alice.send(bob, whole to whole.length(), short to short.length() + 10)

        assertEquals("ERROR Filen ändrades under överföringen", alice.outcome())
        assertTrue(bob.outcome()!!.startsWith("ERROR"))
        // The first file had arrived whole, yet it is removed too: a failed transfer keeps
        // nothing.
        assertEquals(emptyList<File>(), storedFiles())
    }

    @Test fun presenceMarksOnlyPeersPairedOnBothSidesAuthenticated() {
        val alice = Peer("alice", "Alice")
        val bob = Peer("bob", "Bob")
        // Alice trusts Carl, but Carl does not trust Alice, so only the pairing with Bob is
        // mutual.
        val carl = Peer("carl", "Carl")
        pair(alice, bob)
        alice.lanTrust.trust(TrustedDevice("carl", "Carl", carl.identity.fingerprint))
        val published = CopyOnWriteArrayList<List<SwiftDropDevice>>()
        val presence = AuthenticatedLanPresence(alice.identity, alice.lanTrust, alice.id, alice.name)
        closers += presence::stop

        // Passes both listings unauthenticated and collects every list that presence publishes.
        presence.update(listOf(bob.listed(), carl.listed())) { published += it }

        // Before the main looper runs, presence has published one list, with neither peer
        // authenticated.
        assertEquals(listOf(false, false), published.single().map { it.authenticated })
        // Keeps running the main looper until a list with an authenticated peer appears.
        assertTrue(awaitOnMain { published.last().any(SwiftDropDevice::authenticated) })
        assertEquals(mapOf("bob" to true, "carl" to false), published.last().associate { it.id to it.authenticated })
        // Carl is never asked to pair, and the check below shows he stores no trust for Alice.
        assertNull(carl.prompts.poll(1, SECONDS))
        assertNull(carl.lanTrust.find("alice"))
    }
}
