// Stand-in for the rendezvous + relay server (not part of the app; the real server can't be had).
// One process serves, over HTTPS with its own certificate, the API of RendezvousClient and the relay
// of WssRelayTransport on one port (8444) and the API of WebRendezvousClient under /api plus the web
// relay on another (443), all over one in-memory state.
// Run: java -cp "$(cat target/classpath.txt)" com.selvenia.swiftdrop.stubs.server.RendezvousServerKt \
//        [bind=127.0.0.1] [apiPort=8444] [webPort=443] [trustStore=rendezvous-truststore.p12] [hostsFile]
package com.selvenia.swiftdrop.stubs.server

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONObject

const val TRUST_STORE_PASSWORD = "changeit"
val SERVER_NAMES = listOf("relay.rendezvous.example", "relay.example", "rendezvous.example", "localhost", "127.0.0.1")

class RendezvousServer(
    private val host: String = "127.0.0.1",
    private val apiPort: Int = 8444,
    private val webPort: Int = 443,
    private val ttlSeconds: Long = 120,
    private val log: (String) -> Unit = {},
) : Closeable {
    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("rendezvous.example")
        .apply { (SERVER_NAMES + host).distinct().filter { it != "0.0.0.0" }.forEach { addSubjectAlternativeName(it) } }
        .duration(365, TimeUnit.DAYS)
        .build()
    /** Client-side trust for tests: `OkHttpClient.Builder().sslSocketFactory(clientTrust.sslSocketFactory(), clientTrust.trustManager)`. */
    val clientTrust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val api = MockWebServer()
    private val web = MockWebServer()
    val boundApiPort get() = api.port
    val boundWebPort get() = web.port

    init {
        require(ttlSeconds in 1..300)
    }

    fun start(): RendezvousServer {
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        for ((server, isWeb, port) in listOf(Triple(api, false, apiPort), Triple(web, true, webPort))) {
            server.useHttps(tls.sslSocketFactory(), false)
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                    return handle(isWeb, request)
                }
            }
            server.start(InetAddress.getByName(host), port)
        }
        log("rendezvous stand-in on $host: API+relay port ${api.port}, web API+relay port ${web.port}")
        return this
    }

    /** Writes a PKCS12 trust store (password "changeit") holding the server certificate. */
    fun writeTrustStore(file: File): File {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("swiftdrop-rendezvous-stand-in", certificate.certificate)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        return file
    }

    /** Makes this JVM's default trust (what the app's OkHttp clients use) the written trust store. */
    fun trustByDefault(file: File): File {
        writeTrustStore(file)
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return file
    }

    /** Writes a hosts file (for -Djdk.net.hosts.file, read once at JVM start) mapping the server's names to [address]. */
    fun writeHostsFile(file: File, address: String = if (host == "0.0.0.0") "127.0.0.1" else host): File {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText("127.0.0.1 localhost\n$address ${SERVER_NAMES.take(3).joinToString(" ")}\n")
        return file
    }

    override fun close() {
        runCatching { api.shutdown() }
        runCatching { web.shutdown() }
    }

    // ---- state ----
    private class Session(
        val id: String, val code: String, val owner: String, val relayA: String, val relayB: String,
        val web: Boolean, var expiresAt: Long, val receiver: String? = null, val parent: Session? = null,
    ) {
        var status = "waiting"
        var selectedMode: String? = null
        var link: Session? = null
    }

    private class Room { var a: WebSocket? = null; var b: WebSocket? = null; var ready = false; val sent = LongArray(2) }

    private val lock = Any()
    private val random = SecureRandom()
    private val byOwner = HashMap<String, Session>()
    private val byId = HashMap<String, Session>()
    private val byCode = HashMap<String, Session>()
    private val receiverCodes = HashMap<String, String>()
    private val rooms = HashMap<String, Room>()

    private fun now() = System.currentTimeMillis()
    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun newCode(): String {
        while (true) {
            val code = "%06d".format(random.nextInt(1_000_000))
            if (code !in byCode && code !in receiverCodes.values) return code
        }
    }

    private fun newSession(code: String, web: Boolean, receiver: String? = null, parent: Session? = null) =
        Session(token(), code, token(), token(), token(), web, now() + ttlSeconds * 1000, receiver, parent).also {
            byOwner[it.owner] = it
            byId[it.id] = it
            if (parent == null) byCode[code] = it
        }

    private fun statusOf(s: Session): String =
        if (s.status == "waiting" && now() > (s.parent ?: s).expiresAt) "expired" else s.status

    private fun remaining(s: Session) = ((((s.parent ?: s).expiresAt - now()) + 999) / 1000).coerceIn(1, ttlSeconds)

    private fun cancel(s: Session?) {
        if (s == null) return
        if (s.status == "waiting") s.status = "cancelled"
        s.link?.let { cancel(it) }
        s.link = null
        if (s.parent?.link === s) s.parent.link = null
    }

    private fun prune() {
        val limit = now() - 10 * 60_000
        val old = byId.values.filter { (it.parent ?: it).expiresAt < limit }
        for (s in old) {
            byId.remove(s.id); byOwner.remove(s.owner)
            if (byCode[s.code] === s) byCode.remove(s.code)
        }
    }

    private fun created(s: Session) = JSONObject()
        .put("code", s.code).put("session_id", s.id).put("owner_token", s.owner).put("relay_token_a", s.relayA)
        .put("expires_in_seconds", remaining(s)).put("security_mode", if (s.web) "web-v1" else "legacy-v1")

    private class Reply(val code: Int, val json: JSONObject = JSONObject()) : Exception()
    private fun fail(code: Int, message: String): Nothing = throw Reply(code, JSONObject().put("error", message))

    private fun handle(isWeb: Boolean, request: RecordedRequest): MockResponse {
        val path = (request.path ?: "").substringBefore('?')
        val method = request.method ?: ""
        if (path == "/relay/ws" && method == "GET") {
            log("$method ${if (isWeb) "web" else "api"} $path -> websocket")
            return MockResponse().withWebSocketUpgrade(RelaySide())
        }
        val reply = try {
            val body = request.body.readUtf8()
            val json = try { JSONObject(body.ifBlank { "{}" }) } catch (_: Exception) { fail(400, "invalid JSON") }
            val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
            synchronized(lock) {
                prune()
                route(isWeb, method, path, json) { bearer?.let(byOwner::get) ?: fail(401, "bad owner token") }
            }
        } catch (reply: Reply) {
            reply
        } catch (error: Exception) {
            Reply(500, JSONObject().put("error", error.toString()))
        }
        if (method != "GET" || reply.code !in 200..299) log("$method ${if (isWeb) "web" else "api"} $path -> ${reply.code}")
        return MockResponse().setResponseCode(reply.code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.json.toString())
    }

    private fun route(isWeb: Boolean, method: String, fullPath: String, body: JSONObject, owner: () -> Session): Reply {
        val path = if (isWeb) fullPath.removePrefix("/api").takeIf { fullPath.startsWith("/api/") } ?: "" else fullPath
        return when ("$method $path") {
            "POST /sessions" -> {
                if (isWeb && body.optString("security_mode") != "web-v1") fail(422, "unsupported security_mode")
                Reply(200, created(newSession(newCode(), isWeb)))
            }
            "POST /receivers/register" -> if (isWeb) fail(404, "not found") else {
                val receiver = body.optString("receiver_token")
                if (!Regex("[A-Za-z0-9_-]{43}").matches(receiver)) fail(422, "bad receiver_token")
                val code = receiverCodes.getOrPut(receiver) { newCode() }
                val current = byCode[code]
                if (current != null && current.receiver == receiver && statusOf(current) == "waiting") {
                    current.expiresAt = now() + ttlSeconds * 1000
                    Reply(200, created(current))
                } else {
                    cancel(current)
                    Reply(200, created(newSession(code, false, receiver)))
                }
            }
            "GET /receivers/status" -> if (isWeb) fail(404, "not found") else {
                val s = owner()
                val status = statusOf(s)
                if (status != "waiting" && status != "matched") fail(410, "session $status")
                Reply(200, statusJson(s).put("web_ready", s.link?.let { statusOf(it) == "waiting" } == true).put("coordinated", true))
            }
            "GET /sessions/status" -> Reply(200, statusJson(owner()))
            "DELETE /sessions" -> { cancel(owner()); Reply(200) }
            "POST /receivers/web" -> if (!isWeb) fail(404, "not found") else {
                val legacy = byOwner[body.optString("legacy_owner_token")] ?: fail(404, "unknown receiver")
                if (legacy.web) fail(422, "not a legacy session")
                when (statusOf(legacy)) {
                    "waiting" -> Unit
                    "matched" -> fail(409, "receiver busy")
                    else -> fail(410, "receiver session gone")
                }
                cancel(legacy.link)
                val linked = newSession(legacy.code, true, parent = legacy)
                legacy.link = linked
                Reply(200, created(linked))
            }
            "POST /sessions/join" -> join(body)
            else -> fail(404, "not found")
        }
    }

    private fun statusJson(s: Session) = JSONObject().put("session_id", s.id).put("status", statusOf(s))
        .put("security_mode", if (s.web) "web-v1" else "legacy-v1")
        .put("selected_mode", s.selectedMode ?: JSONObject.NULL).put("expires_in_seconds", remaining(s))

    private fun join(body: JSONObject): Reply {
        val code = body.optString("code")
        if (!Regex("[0-9]{6}").matches(code)) fail(422, "bad code")
        val mode = body.optString("security_mode", "legacy-v1").ifEmpty { "legacy-v1" }
        if (mode != "legacy-v1" && mode != "web-v1") fail(422, "unsupported security_mode")
        val s = byCode[code] ?: fail(404, "unknown code")
        when (statusOf(s)) {
            "waiting" -> Unit
            "matched" -> fail(409, "already matched")
            else -> fail(410, "code expired")
        }
        val target = if (mode == "web-v1") {
            if (s.web) s else s.link?.takeIf { statusOf(it) == "waiting" } ?: fail(409, "no web receiver for this code")
        } else {
            if (s.web) fail(409, "web-v1 session")
            cancel(s.link)
            s
        }
        for (matched in setOf(s, target)) {
            matched.status = "matched"
            matched.selectedMode = mode
            matched.expiresAt = now() + ttlSeconds * 1000
        }
        return Reply(200, JSONObject().put("status", "matched").put("session_id", target.id)
            .put("relay_token_b", target.relayB).put("security_mode", mode).put("expires_in_seconds", ttlSeconds))
    }

    // ---- relay ----
    private inner class RelaySide : WebSocketListener() {
        private var room: Room? = null
        private var sessionId = ""
        private var sideA = true

        private fun peer(): WebSocket? = synchronized(lock) { room?.let { if (sideA) it.b else it.a } }

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit

        override fun onMessage(webSocket: WebSocket, text: String) {
            val error = synchronized(lock) { if (room != null) "unexpected text frame" else authenticate(webSocket, text) }
            if (error != null) {
                log("relay: refused ($error)")
                webSocket.close(1008, error)
            }
        }

        private fun authenticate(webSocket: WebSocket, text: String): String? {
            val auth = try { JSONObject(text) } catch (_: Exception) { return "bad auth frame" }
            val side = auth.optString("side")
            val s = byId[auth.optString("session_id")]
            if (auth.optInt("version") != 1 || (side != "A" && side != "B")) return "bad auth frame"
            if (s == null || auth.optString("token") != (if (side == "A") s.relayA else s.relayB)) return "bad credentials"
            if (s.status != "matched") return "session not matched"
            val r = rooms.getOrPut(s.id) { Room() }
            if ((if (side == "A") r.a else r.b) != null || r.ready) return "side already connected"
            if (side == "A") r.a = webSocket else r.b = webSocket
            room = r; sessionId = s.id; sideA = side == "A"
            if (r.a != null && r.b != null) {
                r.ready = true
                r.a!!.send("READY"); r.b!!.send("READY")
                log("relay: session paired, READY sent")
            }
            return null
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (synchronized(lock) { room?.ready != true }) { webSocket.close(1008, "not ready"); return }
            while (true) {
                val peer = peer() ?: return
                if (peer.queueSize() <= MAX_PEER_QUEUE) { peer.send(bytes); synchronized(lock) { room?.sent?.let { it[if (sideA) 0 else 1] += bytes.size.toLong() } }; return }
                Thread.sleep(5)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end(1000, "peer closed")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(1000, "peer closed")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(1001, "peer dropped")

        private fun end(code: Int, reason: String) {
            val peer = synchronized(lock) {
                val r = room ?: return
                room = null
                if (r.ready && (r.a != null && r.b != null)) log("relay: session ${sessionId.take(8)} ends (side ${if (sideA) "A" else "B"} left): A->B ${r.sent[0]} bytes, B->A ${r.sent[1]} bytes relayed")
                val other = if (sideA) r.b else r.a
                if (sideA) r.a = null else r.b = null
                if (r.ready || (r.a == null && r.b == null)) rooms.remove(sessionId, r)
                other.takeIf { r.ready }
            }
            peer?.close(code, reason)
        }
    }

    private companion object {
        const val MAX_PEER_QUEUE = 1L shl 20
    }
}

fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val server = RendezvousServer(
        host = host,
        apiPort = args.getOrNull(1)?.toInt() ?: 8444,
        webPort = args.getOrNull(2)?.toInt() ?: 443,
        log = { println(it) },
    )
    val store = server.writeTrustStore(File(args.getOrElse(3) { "rendezvous-truststore.p12" }))
    println("trust store: ${store.absolutePath} (PKCS12, password $TRUST_STORE_PASSWORD)")
    args.getOrNull(4)?.let { println("hosts file: ${server.writeHostsFile(File(it)).absolutePath}") }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
