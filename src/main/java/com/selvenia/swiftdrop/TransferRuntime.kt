/*
 * Keeps one process-wide runtime that holds the Compose state for sending, receiving, code-based
 * internet transfers and web receiving, and owns the discovery, client and server objects behind
 * them. Screens call attach and detach. While an owner is attached, LAN discovery, advertising and
 * the server can run; when none is, they are stopped, or paused after a short delay if no lease is
 * held. Work is gated by string leases taken with acquire, which also starts TransferService, and
 * dropped with release, which stops that service once the set is empty. Discovery and server
 * callbacks are moved onto the main looper with runOnUiThread before they touch state, and send
 * state is tied to a presentation generation that is bumped whenever the client is replaced or
 * cancelled.
 */
package com.selvenia.swiftdrop

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvenia.swiftdrop.discovery.NsdPeerDiscovery
import com.selvenia.swiftdrop.discovery.PeerDiscovery
import com.selvenia.swiftdrop.discovery.SwiftDropDevice
import com.selvenia.swiftdrop.lan.AuthenticatedLanPresence
import com.selvenia.swiftdrop.security.DeviceIdentity
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.transfer.IncomingTransferOffer
import com.selvenia.swiftdrop.transfer.OutgoingFile
import com.selvenia.swiftdrop.transfer.ReceivedFile
import com.selvenia.swiftdrop.transfer.SwiftDropProtocol
import com.selvenia.swiftdrop.transfer.TransferClient
import com.selvenia.swiftdrop.transfer.TransferFileMetadata
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferServer
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.transfer.VerificationRequest
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.InternetConnection
import com.selvenia.swiftdrop.transport.InternetConnections
import com.selvenia.swiftdrop.transport.RelayCredentials
import com.selvenia.swiftdrop.transport.RendezvousClient
import com.selvenia.swiftdrop.web.WebReceivingWorker
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Namespace that keeps the LAN trust store apart from trustedDevices; both stores are built from
 * the same application context.
 */
private const val FAST_LAN_TRUST_SCOPE = "peerhopper_fast_lan_trust_v1"

/**
 * Owns every transfer resource independently of Activity recreation.
 *
 * The visible screens read these Compose state values; long transfers
 * always carry an active service lease.
 */
class TransferRuntime private constructor(context: Context) : ContextWrapper(context.applicationContext) {
    /**
     * Main-looper handler used to post callbacks from other threads and for the delayed checks in
     * detach.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Objects registered through attach; detach recomputes activityStarted from whether this set
     * is still non-empty.
     */
    private val owners = mutableSetOf<Any>()
    /**
     * Work leases keyed by kind: "send", "relay", "web" and "receive:" followed by a server
     * session id. active is true while this set is non-empty, and TransferService is kept running
     * for as long as it is.
     */
    internal val leases = mutableSetOf<String>()
    /**
     * Selects the progress that notificationProgress exposes. It is set to "send" by a send lease
     * and back to "receive" by any receiver lease.
     */
    private var notificationDirection = "receive"
    /**
     * Incremented by each code join and by cancelCodeJoin; a join coroutine compares its captured
     * copy to tell whether it has been superseded.
     */
    var recipientGeneration = 0L
    // Generation the current transfer client was created for.
    internal var senderOwnerGeneration = 0L
    /**
     * Bumped when send state is reset or cancelled and before each new client is built, and passed
     * to that client's listener. Volatile so a write on one thread is visible to the others.
     */
    @Volatile var senderPresentationGeneration = 0L
    /**
     * Cleared before the generation changes and set again only after the new client exists, so no
     * sender update is rendered in between.
     */
    @Volatile var senderUiUpdatesEnabled = false

    /**
     * Compose state read by screens. This class writes it from main-thread callers and from
     * runOnUiThread blocks.
     */
    var sharedFiles by mutableStateOf<List<SharedFile>>(emptyList())
    var nearbyDevices by mutableStateOf<List<SwiftDropDevice>>(emptyList())
    var selectedDevice by mutableStateOf<SwiftDropDevice?>(null)
    var discoveryError by mutableStateOf<String?>(null)
    var sendProgress by mutableStateOf<TransferProgress?>(null)
    var incomingOffer by mutableStateOf<IncomingTransferOffer?>(null)
    var receiveProgress by mutableStateOf<TransferProgress?>(null)
    var receivedFiles by mutableStateOf<List<ReceivedFile>>(emptyList())
    var pendingVerification by mutableStateOf<PendingVerification?>(null)
    /**
     * Counter bumped on every trust change so that trust-dependent UI is recomposed.
     */
    var trustRevision by mutableIntStateOf(0)
    var enteredCode by mutableStateOf("")
    var internetError by mutableStateOf<String?>(null)
    var isJoiningCode by mutableStateOf(false)
    /**
     * Chooses the internet path in sendFiles. A successful code join sets it, and selectRecipient
     * and resetSend clear it.
     */
    var internetRecipient by mutableStateOf(false)
    /**
     * Drives the hosted receiving session. Its two match callbacks get wrappers holding this
     * runtime, and web mode is locked below Android 10.
     */
    var receivingSessionModel = ReceivingSessionController(
        webSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    ).apply {
        onMatched = ConnectReceiverSessionRef(this@TransferRuntime)
        onWebMatched = ConnectWebReceiverRef(this@TransferRuntime)
        // Web receiving is only offered on Android 10+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) lockWeb()
    }
    /**
     * Coroutine that connects the relay receiver; each connectReceiverSession call cancels and
     * replaces it, and cancelAll cancels it.
     */
    var receiverConnectionJob: Job? = null
    /**
     * Open relay connection for the hosted session; finishReceiverSession does nothing while this
     * is null.
     */
    var receiverRelay: InternetConnection? = null
    /**
     * Prevents more than one finishing coroutine from running at the same time.
     */
    var receiverFinishJob: Job? = null
    /**
     * Server session whose incoming prompt is shown; onSessionEnded clears that prompt only when
     * the ending session matches this id.
     */
    internal var receiverPresentationSession: String? = null
    internal var webReceiveJob: Job? = null
    internal var webWorker: WebReceivingWorker? = null

    /**
     * A yes/no prompt for the user. The web worker blocks on answer until answerWeb completes it
     * or 60 seconds pass.
     */
    class WebQuestion(
        val title: String,
        val message: String,
        internal val answer: CompletableFuture<Boolean> = CompletableFuture()
    )
    /**
     * Only one web question is shown at a time. The private setters keep its updates inside
     * connectWebReceiver and answerWeb.
     */
    var webQuestion by mutableStateOf<WebQuestion?>(null); private set
    var webMessage by mutableStateOf<String?>(null); internal set
    var webTransferFiles by mutableStateOf<List<TransferFileMetadata>>(emptyList()); private set
    var webTransferVisible by mutableStateOf(false); private set
    var webTransferId by mutableStateOf(""); private set
    /**
     * Scope for code joins, relay connects and web receiving. SupervisorJob keeps a failing child
     * from cancelling its siblings, and Main.immediate runs state writes on the main thread
     * without re-dispatching when they are already there.
     */
    private val internetScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var internetJob: Job? = null
    /**
     * Relay credentials from the last successful code join, consumed by sendFiles on the internet
     * path.
     */
    var pendingSenderCredentials: RelayCredentials? = null
    private val rendezvousClient = RendezvousClient()

    private val identity = DeviceIdentity(applicationContext)
    /**
     * Peer trust shared by the client and the server; lanTrust below is the separate fast-LAN
     * store that both also receive.
     */
    var trustedDevices = TrustedDeviceStore(applicationContext)
    private val lanTrust = TrustedDeviceStore(
        context = applicationContext,
        namespace = FAST_LAN_TRUST_SCOPE
    )
    /**
     * Set once sendFiles hands files to the client. It blocks a second send, makes cancelAll call
     * cancelSend, and keeps cancelCodeJoin from releasing the send lease.
     */
    internal var senderRunning = false

    /**
     * Discovery callbacks may arrive off the main thread, so each one is posted through
     * runOnUiThread. Discovered devices go through lanPresence verification before they are shown.
     */
    var peerDiscovery = NsdPeerDiscovery(applicationContext, object : PeerDiscovery.Listener {
        override fun onDiscoveryStarted() = runOnUiThread { discoveryError = null }

        override fun onDevicesChanged(devices: List<SwiftDropDevice>) {
            runOnUiThread {
                // Verification finishes asynchronously, and its result is posted to the main
                // thread again before it replaces nearbyDevices.
                lanPresence.update(devices) { verifiedDevices ->
                    runOnUiThread { nearbyDevices = verifiedDevices }
                }
            }
        }

        override fun onDiscoveryError(message: String) {
            // The listener's message is ignored; the user sees a fixed localized string instead.
            runOnUiThread { discoveryError = getString(R.string.scan_failed) }
        }

        override fun onAdvertisingChanged(isAdvertising: Boolean) = Unit
    })

    /**
     * Built from the discovery's local id and name, so peerDiscovery must be initialised first,
     * which the declaration order ensures.
     */
    internal val lanPresence: AuthenticatedLanPresence = AuthenticatedLanPresence(
        identity = identity,
        store = lanTrust,
        localId = peerDiscovery.localDeviceId,
        localName = peerDiscovery.localDeviceName
    )

    /**
     * A var so the factory can be replaced. Each call records its generation in
     * senderOwnerGeneration and gives the listener that same generation, so a client and its
     * callbacks share one generation.
     */
    var newTransferClient: (Long) -> TransferClient = { presentationGeneration ->
        senderOwnerGeneration = presentationGeneration
        TransferClient(
            contentResolver = contentResolver,
            identity = identity,
            trustedDevices = trustedDevices,
            localDiscoveryId = peerDiscovery.localDeviceId,
            localDeviceName = peerDiscovery.localDeviceName,
            listener = SenderTransferListener(this, presentationGeneration),
            lanTrust = lanTrust
        )
    }
    /**
     * The first client is built at generation 0; sendFiles closes and rebuilds it before every
     * send.
     */
    var transferClient = newTransferClient(senderPresentationGeneration)

    var transferServer = TransferServer(
        context = applicationContext,
        port = NsdPeerDiscovery.TRANSFER_PORT,
        identity = identity,
        trustedDevices = trustedDevices,
        localDiscoveryId = peerDiscovery.localDeviceId,
        localDeviceName = peerDiscovery.localDeviceName,
        listener = object : TransferServer.Listener {
            override suspend fun onSessionStarted(sessionId: String, isLan: Boolean): Boolean {
                // Suspends the server's session start until tryStartReceiver decides on the main
                // thread whether the session may proceed.
                return withContext(Dispatchers.Main.immediate) {
                    // Every server session holds its own receive lease.
                    tryStartReceiver(isLan, sessionId)
                }
            }

            override fun onSessionEnded(sessionId: String) = runOnUiThread {
                // An ending session first tries to finish any relay session, then drops the lease
                // named after this session and re-verifies the nearby devices.
                finishReceiverSession()
                if (receiverPresentationSession == sessionId) {
                    // Keeps an outgoing prompt but drops the incoming one that belonged to this
                    // session.
                    pendingVerification = pendingVerification?.takeIf { it.outgoing }
                    receiverPresentationSession = null
                }
                release("receive:$sessionId")
                refreshPresence()
            }

            // Advertising follows the server's listening state, but it is turned on only under the
            // conditions below; a start while hidden leaves advertising unchanged.
            override fun onListeningChanged(isListening: Boolean) = runOnUiThread {
                // Never expose LAN presence after the user has backgrounded a
                // screen or Android revoked Local Network permission.
                if (isListening && activityStarted && hasLocalNetworkAccess()) peerDiscovery.startAdvertising()
                else if (!isListening) peerDiscovery.stopAdvertising()
            }

            override fun onVerificationRequired(request: VerificationRequest) =
                runOnUiThread {
                    // An incoming prompt replaces any outgoing prompt that is currently shown.
                    pendingVerification =
                        PendingVerification(request = request, outgoing = false)
                }

            override fun onTrustChanged(discoveryId: String) = runOnUiThread {
                // Observers recompose on the new revision, and lanPresence drops its entry for
                // this peer before any outstanding prompt is cleared.
                trustRevision += 1
                lanPresence.invalidate(discoveryId)
                pendingVerification = null
            }

            override fun onIncomingOffer(offer: IncomingTransferOffer, autoAccepted: Boolean) {
                runOnUiThread {
                    // A new offer clears the received-file list. Auto-accepted offers start in
                    // TRANSFERRING; the others wait for acceptIncoming or rejectIncoming.
                    incomingOffer = offer
                    receivedFiles = emptyList()
                    receiveProgress = TransferProgress(
                        status = if (autoAccepted) TransferStatus.TRANSFERRING
                        else TransferStatus.WAITING_FOR_ACCEPTANCE,
                        totalBytes = offer.totalBytes
                    )
                }
            }

            override fun onReceiveProgress(offer: IncomingTransferOffer, progress: TransferProgress) {
                runOnUiThread {
                    // Progress for an offer that is no longer shown is not displayed, but the
                    // notification is still refreshed and a terminal status still starts finishing
                    // the relay session.
                    if (incomingOffer?.id == offer.id) receiveProgress = progress
                    refreshNotification()
                    if (progress.status in setOf(
                            TransferStatus.SUCCESS, TransferStatus.REJECTED,
                            TransferStatus.CANCELLED, TransferStatus.ERROR
                        )
                    ) finishReceiverSession()
                }
            }

            override fun onReceiveCompleted(
                offer: IncomingTransferOffer,
                files: List<ReceivedFile>
            ) {
                runOnUiThread {
                    if (incomingOffer?.id == offer.id) {
                        receivedFiles = files
                        // Keeps the last known byte counts and only switches the status to
                        // SUCCESS.
                        receiveProgress = TransferProgress(
                            status = TransferStatus.SUCCESS,
                            transferredBytes = receiveProgress?.transferredBytes ?: 0L,
                            totalBytes = receiveProgress?.totalBytes
                        )
                        finishReceiverSession()
                        refreshNotification()
                    }
                }
            }

            override fun onReceiveError(offer: IncomingTransferOffer?, message: String) {
                runOnUiThread {
                    // Without an offer, the error is applied to whatever receive is currently
                    // shown.
                    if (offer == null) {
                        // An explicit cancellation must not be replaced with ERROR.
                        val webCancelled = receiverLeased() &&
                            receiveProgress?.status == TransferStatus.CANCELLED
                        if (!webCancelled) {
                            receiveProgress = TransferProgress(
                                status = TransferStatus.ERROR, message = message)
                            Toast.makeText(this@TransferRuntime, R.string.transfer_failed,
                                Toast.LENGTH_LONG).show()
                            finishReceiverSession()
                        }
                    } else if (incomingOffer?.id == offer.id) {
                        // A user cancel has already set CANCELLED, and this check keeps a
                        // follow-up error from overwriting it.
                        if (receiveProgress?.status != TransferStatus.CANCELLED) {
                            receiveProgress = TransferProgress(
                                status = TransferStatus.ERROR,
                                totalBytes = offer.totalBytes,
                                message = message
                            )
                            finishReceiverSession()
                        }
                    }
                }
            }
        },
        lanTrust = lanTrust
    )

    /**
     * The notification reads this. For example, after acquire("send") it reports sendProgress
     * until a receiver lease is taken.
     */
    val notificationProgress: TransferProgress?
        get() = if (notificationDirection == "send") sendProgress else receiveProgress
    val active: Boolean get() = leases.isNotEmpty()
    var activityStarted = false

    /**
     * True while any lease taken for a server session is held.
     */
    private fun receiverLeased(): Boolean = leases.any { it.startsWith("receive:") }

    internal fun runOnUiThread(action: () -> Unit) {
        // Runs at once when called on the main thread and posts otherwise, so main-thread callers
        // see the change synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else main.post(action)
    }

    /**
     * Registers a visible owner. Hosting resumes only when no lease holds it paused, and the
     * server and discovery start only when local network access is available.
     */
    fun attach(owner: Any) {
        owners += owner
        activityStarted = true
        if (!active) receivingSessionModel.resumeAfterLocalTransfer()
        if (hasLocalNetworkAccess()) {
            startReceiver()
            startDeviceDiscovery()
        }
    }

    /**
     * Removing the last owner stops LAN discovery and advertising at once. Session deactivation
     * and the server pause wait 500 ms and then check again that no owner has reattached.
     */
    fun detach(owner: Any) {
        owners -= owner
        activityStarted = owners.isNotEmpty()
        if (!activityStarted) {
            // Defer deactivation so a quick Activity replacement can
            // reattach first.
            main.postDelayed({
                if (!activityStarted) receivingSessionModel.deactivate()
            }, 500)
            // Local-network presence belongs to the visible screen. Active I/O
            // has leases and survives.
            lanPresence.stop()
            peerDiscovery.stopDiscovery()
            peerDiscovery.stopAdvertising()
            // Give rotation/Back races a short grace period before pausing
            // the server.
            main.postDelayed({
                // The server keeps listening while any lease is still held, such as a receive in
                // progress.
                if (!activityStarted && !active) transferServer.pauseListening()
            }, 500)
        }
    }

    /**
     * Ends the hosted app session only when nothing is attached and no lease remains.
     */
    fun endReceptionSession() {
        if (!activityStarted && !active) receivingSessionModel.endAppSession()
    }

    /**
     * Takes a lease of the given kind and returns whether the work may start. Taking a kind that
     * is already held returns true with no side effects. It refuses when no owner is attached and
     * nothing is active, or when leaseMayStart rejects the combination. On success it ensures
     * TransferService runs with the shared URIs.
     */
    internal fun acquire(kind: String): Boolean {
        if (kind in leases) return true
        // Don't start work after every foreground owner has detached.
        if (!activityStarted && !active) return false
        if (!leaseMayStart(leases, kind)) return false
        leases += kind
        if (kind == "send") notificationDirection = kind
        // Every receiver kind resets receive state to waiting, so a previous transfer's result is
        // never shown under a new lease.
        if (kind.startsWith("receive:") || kind == "relay" || kind == "web") {
            // A newly live receiver must not leave a stale direction behind.
            notificationDirection = "receive"
            receiveProgress = TransferProgress(status = TransferStatus.WAITING_FOR_ACCEPTANCE)
            incomingOffer = null
            receivedFiles = emptyList()
        }
        return try {
            TransferService.start(this, sharedFiles.map(SharedFile::uri))
            // Local transfers pause the remaining host modes.
            if (kind == "send" || (kind.startsWith("receive:") && "relay" !in leases)) {
                receivingSessionModel.pauseForLocalTransfer()
            }
            true
        } catch (e: Exception) {
            // Rolls back so that a failed service start leaves the lease set, and therefore
            // active, unchanged.
            leases -= kind
            Toast.makeText(
                this,
                "Kunde inte starta bakgrundsöverföringen",
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    /**
     * Removing a kind that is not held changes nothing but still refreshes the notification. When
     * the last lease goes, the service is stopped; a busy host session resumes if a screen is
     * attached, and otherwise the server pauses listening.
     */
    internal fun release(kind: String) {
        leases -= kind
        refreshNotification()
        if (!active) {
            // Resume the host session only while a screen is attached.
            if (activityStarted &&
                receivingSessionModel.status == ReceivingSessionStatus.BUSY
            ) receivingSessionModel.resumeAfterLocalTransfer()
            stopService(Intent(this, TransferService::class.java))
            if (!activityStarted) transferServer.pauseListening()
        }
    }
    fun refreshNotification() { TransferService.current?.refresh() }

    /**
     * Each branch runs only when its operation is live, and the web receive is always cancelled.
     */
    fun cancelAll() {
        // Cancel the user-visible operation and every retained socket.
        if (senderRunning) cancelSend()
        if (isJoiningCode) cancelCodeJoin()
        if (receiverLeased()) cancelIncoming()
        cancelWebReceive()
        // Relay teardown cancels the connect coroutine, closes the socket, reports the session as
        // ended and then drops the lease.
        if ("relay" in leases) {
            receiverConnectionJob?.cancel()
            receiverRelay?.close()
            receiverRelay = null
            receivingSessionModel.session?.let(receivingSessionModel::relayEnded)
            release("relay")
        }
    }

    /**
     * Re-verifies the device list that is shown now; it is skipped while no screen is attached.
     */
    internal fun refreshPresence() {
        if (!activityStarted) return
        lanPresence.update(nearbyDevices) { verifiedDevices ->
            runOnUiThread {
                // Cryptographic verification is asynchronous. Its completion
                // must not re-show LAN devices if the user backgrounded the app.
                if (activityStarted) nearbyDevices = verifiedDevices
            }
        }
    }

    /**
     * Known requires the device's fastLan flag and its id in the LAN trust store; isPaired needs
     * the authenticated flag instead.
     */
    fun isKnownPeer(device: SwiftDropDevice): Boolean =
        device.fastLan && lanTrust.isKnown(device.id)

    fun isPaired(device: SwiftDropDevice): Boolean =
        device.authenticated && lanTrust.isKnown(device.id)

    /**
     * Shared content is imported only when idle, meaning no lease and no pending incoming offer.
     * Other intent actions are ignored.
     */
    fun importShare(intent: Intent) {
        if (!active && incomingOffer == null &&
            (intent.action == Intent.ACTION_SEND ||
                intent.action == Intent.ACTION_SEND_MULTIPLE)
        ) {
            resetSend(clearFiles = true)
            sharedFiles = SharedFileReader(contentResolver).read(intent)
        }
    }

    fun chooseFile(uri: Uri) {
        // Taking a persistable grant may fail for this URI. The failure is ignored, and the file
        // is still read with the current grant.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        resetSend(clearFiles = true)
        sharedFiles = SharedFileReader(contentResolver).read(uri)
    }

    /**
     * Called on explicit request; like attach, it needs a visible screen and local network access.
     */
    fun makeDeviceDiscoverable() {
        if (activityStarted && hasLocalNetworkAccess()) {
            startReceiver()
            startDeviceDiscovery()
        }
    }

    /**
     * Resolves a rendezvous code into relay credentials and starts sending. The send lease is
     * taken before the network call so the service covers the join. It is released on failure and
     * kept after success for the send itself.
     */
    fun joinWithCodeAndSend(code: String) {
        if (active || isJoiningCode) return
        if (senderTransferActive(sendProgress?.status) ||
            sharedFiles.isEmpty() || incomingOffer != null
        ) return
        // The captured generation lets a later cancelCodeJoin or a newer join cause this
        // coroutine's results to be dropped.
        recipientGeneration += 1
        val generation = recipientGeneration
        internetError = null
        if (!acquire("send")) return
        isJoiningCode = true
        internetJob = internetScope.launch {
            try {
                val credentials = rendezvousClient.join(code)
                if (generation != recipientGeneration) return@launch
                pendingSenderCredentials = credentials
                internetRecipient = true
                // This device has no host addresses. With internetRecipient set, sendFiles uses
                // the stored credentials instead.
                selectedDevice = SwiftDropDevice(
                    id = "internet-session",
                    name = "Mottagare via kod",
                    serviceName = "Mottagare via kod",
                    hostAddresses = emptyList(),
                    port = NsdPeerDiscovery.TRANSFER_PORT
                )
                sendProgress = null
                enteredCode = ""
                sendFiles()
            } catch (exception: Exception) {
                // Cancellation comes from cancelCodeJoin, which already releases the lease when no
                // send is running.
                if (exception is CancellationException) return@launch
                if (generation != recipientGeneration) return@launch
                internetError = getString(R.string.code_connection_failed)
                release("send")
            } finally {
                // Only the current join may clear these flags, so a superseded join cannot reset
                // the state of a newer one.
                if (generation == recipientGeneration) {
                    internetJob = null
                    isJoiningCode = false
                }
            }
        }
    }

    /**
     * Connects the hosted session to its peer after a match. A running send, a server receive, a
     * code join or a web receive ends the session instead. The relay lease lasts as long as the
     * connection; on failure the lease is dropped and the session is told to prepare a new code.
     */
    fun connectReceiverSession(session: CreatedRendezvousSession) {
        if (senderRunning || receiverLeased() || isJoiningCode || "web" in leases) {
            receivingSessionModel.relayEnded(session)
            return
        }
        if (!receivingSessionModel.markConnecting(session)) return
        if (!acquire("relay")) { receivingSessionModel.relayEnded(session); return }
        receiverConnectionJob?.cancel()
        receiverConnectionJob = internetScope.launch {
            try {
            // startReceiver runs first, and the connection below is given the local transfer port.
            startReceiver()
            val credentials = RelayCredentials(
                sessionId = session.sessionId,
                side = RelayCredentials.Side.A,
                token = session.relayToken
            )
                val connection = InternetConnections.forReceiver(
                    context = applicationContext,
                    credentials = credentials,
                    localPort = NsdPeerDiscovery.TRANSFER_PORT
                )
                // Any earlier relay is closed before the new one is stored.
                receiverRelay?.close(); receiverRelay = connection
                receivingSessionModel.markConnected(session)
            } catch (exception: Exception) {
                // Cancellation from cancelAll or from a newer connect leaves the state unchanged.
                if (exception is kotlinx.coroutines.CancellationException) return@launch
                receiveProgress = TransferProgress(
                    status = TransferStatus.ERROR, message = exception.message)
                release("relay")
                receivingSessionModel.relayFailed(
                    session,
                    "Kunde inte ansluta till den andra enheten. " +
                        "En ny kod förbereds."
                )
            }
        }
    }

    /**
     * Results stay visible while a transfer is still running.
     */
    fun dismissWebTransfer() {
        if (receiveProgress?.status == TransferStatus.TRANSFERRING) return
        webTransferVisible = false
        webTransferFiles = emptyList()
        webMessage = null
    }
    /**
     * The identity check ignores answers to a question that has already been replaced or cleared.
     */
    fun answerWeb(question: WebQuestion, accept: Boolean) {
        if (webQuestion !== question) return
        question.answer.complete(accept)
        webQuestion = null
    }
    fun dismissWebMessage() { webMessage = null }

    /**
     * Declines any open question first so a blocked worker wakes, then closes the worker and
     * cancels its job.
     */
    fun cancelWebReceive() {
        val question = webQuestion
        if (question != null) answerWeb(question, false)
        webWorker?.close()
        webReceiveJob?.cancel()
    }

    /**
     * Starts a browser-facing receive for a matched session pair. The legacy session's state is
     * updated through the session model, and the web session's id names the transfer. All worker
     * callbacks post to the main thread before touching state.
     */
    internal fun connectWebReceiver(
        legacy: CreatedRendezvousSession,
        web: CreatedRendezvousSession,
        access: String
    ) {
        // Web receiving is only offered on Android 10+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            !receivingSessionModel.markConnecting(legacy)) {
            receivingSessionModel.relayEnded(legacy)
            return
        }
        if (!acquire("web")) { receivingSessionModel.relayEnded(legacy); return }
        webTransferVisible = false
        webTransferFiles = emptyList()
        webMessage = null
        webTransferId = web.sessionId
        val worker = WebReceivingWorker(
            context = applicationContext,
            report = { text -> runOnUiThread {
                webMessage = text
                refreshNotification()
            } },
            confirm = { title, message ->
                val question = WebQuestion(title, message)
                runOnUiThread { webQuestion = question }
                try { question.answer.get(60, TimeUnit.SECONDS) }
                finally { runOnUiThread { if (webQuestion === question) webQuestion = null } }
            },
            progress = { progress -> runOnUiThread {
                // Keeps earlier byte counts when an update has no total and is not TRANSFERRING.
                // For example, TRANSFERRING at 40 of 100 bytes followed by a SUCCESS update
                // without totalBytes yields SUCCESS at 40 of 100.
                val previous = receiveProgress
                receiveProgress = if (progress.totalBytes != null ||
                    progress.status == TransferStatus.TRANSFERRING ||
                    previous == null
                ) progress else previous.copy(status = progress.status)
                if (progress.status == TransferStatus.TRANSFERRING) {
                    webTransferVisible = true
                    webMessage = null
                }
                refreshNotification()
            } },
            connected = { runOnUiThread { receivingSessionModel.markConnected(legacy) } },
            offer = { files -> runOnUiThread { webTransferFiles = files } }
        )
        webWorker = worker
        // The job handle lets cancelWebReceive stop runWebReceiver.
        webReceiveJob = internetScope.launch { runWebReceiver(worker, web, access, legacy) }
    }
    /**
     * Needs both a hosted session and an open relay and returns silently otherwise; while a finish
     * job is active, repeated calls are ignored.
     */
    fun finishReceiverSession() {
        val session = receivingSessionModel.session ?: return
        val connection = receiverRelay ?: return
        if (receiverFinishJob?.isActive == true) return
        receiverFinishJob = internetScope.launch { finishReceiverSession(connection, session) }
    }

    /**
     * Clears the list and restarts discovery so that stale peers disappear.
     */
    fun startDeviceDiscovery() {
        nearbyDevices = emptyList()
        discoveryError = null
        peerDiscovery.stopDiscovery()
        peerDiscovery.startDiscovery()
    }

    /**
     * Ignored while anything is active or sending, when there is nothing to send, or while an
     * offer is pending. Otherwise it switches to the LAN path and sends at once.
     */
    fun selectRecipient(device: SwiftDropDevice) {
        if (active || isJoiningCode ||
            senderTransferActive(sendProgress?.status) ||
            sharedFiles.isEmpty() || incomingOffer != null
        ) return
        internetRecipient = false
        pendingSenderCredentials = null
        selectedDevice = device
        sendProgress = null
        sendFiles()
    }
    fun startReceiver() { transferServer.start() }
    /**
     * Starts a send to selectedDevice. LAN targets must support fast LAN, or an error is shown
     * without taking a lease.
     */
    fun sendFiles() {
        if (senderRunning) return
        val target = selectedDevice ?: return
        if (!internetRecipient && !target.fastLan) {
            sendProgress = TransferProgress(
                status = TransferStatus.ERROR,
                message = "Uppdatera PeerHopper på båda enheterna")
            return
        }
        if (!acquire("send")) return
        // A missing name falls back to a localized label and every name is sanitized; a missing
        // type becomes octet-stream and a missing size becomes -1.
        val transferFiles = sharedFiles.map { file ->
            OutgoingFile(
                uri = file.uri,
                metadata = TransferFileMetadata(
                    name = SwiftDropProtocol.sanitizeFileName(
                        file.displayName ?: getString(R.string.unknown_file)
                    ),
                    mimeType = file.mimeType ?: "application/octet-stream",
                    size = file.sizeBytes ?: -1
                )
            )
        }
        // The total is the sum only when every size is known. For example, sizes 10 and 20 give
        // 30, while 10 and -1 give null.
        sendProgress = TransferProgress(
            status = TransferStatus.WAITING_FOR_ACCEPTANCE,
            totalBytes = transferFiles.map(OutgoingFile::metadata).map(TransferFileMetadata::size)
                .takeIf { sizes -> sizes.all { it >= 0 } }?.sum()
        )
        // Late callbacks from the previous client must not update the new
        // send state.
        senderUiUpdatesEnabled = false
        senderPresentationGeneration += 1
        // The old client is closed before its replacement is built with the new generation.
        transferClient.close()
        transferClient = newTransferClient(senderPresentationGeneration)
        senderUiUpdatesEnabled = true
        senderRunning = true
        if (!internetRecipient) { transferClient.send(target, transferFiles); return }
        val credentials = pendingSenderCredentials ?: return
        // The internet path uses the credentials stored by joinWithCodeAndSend.
        transferClient.sendOverInternet(applicationContext, target.name, credentials, transferFiles)
    }

    /**
     * Acts only while a send or a code join is active. The generation bump and disabled updates
     * keep the old client's callbacks out of state, then CANCELLED is shown directly.
     */
    fun cancelSend() {
        if (!senderRunning && !isJoiningCode) return
        // Stop rendering late callbacks from the cancelled client.
        senderUiUpdatesEnabled = false
        senderPresentationGeneration += 1
        transferClient.cancelTransfer()
        sendProgress = TransferProgress(status = TransferStatus.CANCELLED)
        pendingVerification = null
    }

    /**
     * Ignored for an offer that is no longer shown. Progress switches to TRANSFERRING before the
     * server is told to accept.
     */
    fun acceptIncoming(offer: IncomingTransferOffer) {
        if (incomingOffer?.id != offer.id) return
        receiveProgress = TransferProgress(
            status = TransferStatus.TRANSFERRING,
            transferredBytes = 0L,
            totalBytes = offer.totalBytes
        )
        transferServer.respond(offer.id, accept = true)
    }

    fun rejectIncoming(offer: IncomingTransferOffer) {
        if (incomingOffer?.id != offer.id) return
        transferServer.respond(offer.id, accept = false)
        dismissIncoming()
    }

    /**
     * Terminal statuses are left alone, so a finished result never turns into CANCELLED.
     */
    fun cancelIncoming() {
        if (!receiverLeased()) return
        if (receiveProgress?.status in setOf(
                TransferStatus.SUCCESS,
                TransferStatus.ERROR,
                TransferStatus.REJECTED,
                TransferStatus.CANCELLED
            )
        ) return
        receiveProgress = TransferProgress(status = TransferStatus.CANCELLED)
        transferServer.cancelCurrentTransfer()
        // Drop a trust prompt the cancelled transfer can no longer answer.
        pendingVerification = null
    }

    fun dismissIncoming() {
        incomingOffer = null
        receiveProgress = null
        receivedFiles = emptyList()
    }

    /**
     * Routes the answer to the side that asked, and clears the prompt only if it still shows the
     * same request.
     */
    fun respondToVerification(pending: PendingVerification, trust: Boolean) {
        if (pending.outgoing) {
            transferClient.respondToVerification(pending.request.id, trust)
        } else {
            transferServer.respondToVerification(pending.request.id, trust)
        }
        if (pendingVerification?.request?.id == pending.request.id) pendingVerification = null
    }

    /**
     * If the store fails, nothing else changes. On success lanPresence drops the peer's entry, the
     * listed device is marked unauthenticated, trust observers are notified and any send result
     * for it is cleared.
     */
    fun forgetDevice(device: SwiftDropDevice) {
        try {
            lanTrust.forget(device.id)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Kunde inte glömma enheten. Försök igen.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        lanPresence.invalidate(device.id)
        nearbyDevices = nearbyDevices.map { listed ->
            if (listed.id == device.id) listed.copy(authenticated = false)
            else listed
        }
        trustRevision += 1
        if (selectedDevice?.id == device.id) sendProgress = null
    }

    /**
     * Bumping recipientGeneration first makes the cancelled coroutine's finally skip its cleanup,
     * so the flags are cleared here. The send lease is kept once a send has started from the join.
     */
    fun cancelCodeJoin() {
        recipientGeneration += 1
        internetJob?.cancel()
        internetJob = null
        isJoiningCode = false
        internetError = null
        if (!senderRunning) release("send")
    }

    /**
     * Returns the send screen to its initial state. It also cancels any code join, which may
     * release the send lease.
     */
    fun resetSend(clearFiles: Boolean) {
        // Ignore the old, possibly delayed completion before giving the UI a
        // clean state. It may finish later but cannot change progress/errors.
        senderUiUpdatesEnabled = false
        senderPresentationGeneration += 1
        // Clear a prompt owned by the replaced sender.
        if (pendingVerification?.outgoing == true) pendingVerification = null
        cancelCodeJoin()
        selectedDevice = null
        pendingSenderCredentials = null
        internetRecipient = false
        enteredCode = ""
        sendProgress = null
        if (clearFiles) sharedFiles = emptyList()
    }
    /**
     * Below SDK level 37 access is assumed; from that level on, the named runtime permission must
     * be granted.
     */
    fun hasLocalNetworkAccess(): Boolean =
        Build.VERSION.SDK_INT < 37 ||
            checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Double-checked lazy singleton. Volatile makes a published instance visible to other
         * threads, and the runtime keeps only the application context.
         */
        @Volatile private var instance: TransferRuntime? = null
        fun get(context: Context): TransferRuntime {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: TransferRuntime(context).also { instance = it }
            }
        }
    }
}
