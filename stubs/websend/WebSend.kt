// Stand-in for the browser's web sender (job 9); not part of the app (the real web page can't be had here).
// It joins a phone's 6-digit code as a web-v1 sender through https://rendezvous.example/api, takes side B of
// the web relay wss://rendezvous.example/relay/ws, runs the app's WebSecureChannel as initiator, then sends
// the offer and files in the stream WebFileReceiver reads, draining the phone's acknowledgements.
// Run (after test-compile, from the build dir, with the rendezvous stand-in up):
//   java -Djdk.net.hosts.file=/tmp/hosts -Djavax.net.ssl.trustStore=/tmp/ts.p12 -Djavax.net.ssl.trustStorePassword=changeit \
//     -cp "$(cat target/classpath.txt)" com.selvenia.swiftdrop.stubs.websend.WebSendKt [options] CODE FILE...
// Options: --name NAME (sender name, default "Webbläsare"), --distrust (answer "no" to the identity check),
//   --key FILE (keep the browser identity in FILE, so the phone sees the same key next time; else a new one per run),
//   --chunk-delay MS (pause after each 64 KiB chunk, to cancel mid-transfer by hand).
// Exit status: 0 accepted and done, 2 rejected, 1 failed.
package com.selvenia.swiftdrop.stubs.websend

import com.selvenia.swiftdrop.web.security.WebSecureChannel
import com.selvenia.swiftdrop.web.transfer.WebFileReceiver
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.net.URLConnection
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

private const val API = "https://rendezvous.example/api"
private const val RELAY = "wss://rendezvous.example/relay/ws"
private const val FRAME = 64 * 1024
private const val CHUNK = FRAME - 4
private const val WINDOW = 32

/** Side B of the web relay as a byte stream: binary frames in, frames of at most 64 KiB out. */
class RelayPipe(http: OkHttpClient, sessionId: String, token: String) : WebSocketListener() {
    private val frames = LinkedBlockingQueue<ByteArray>()
    private val ready = CountDownLatch(1)
    @Volatile var error: Throwable? = null
    private val auth = JSONObject().put("version", 1).put("session_id", sessionId).put("side", "B").put("token", token)
    private val socket = http.newWebSocket(Request.Builder().url(RELAY).build(), this)

    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(auth.toString()) }
    override fun onMessage(webSocket: WebSocket, text: String) =
        if (text == "READY") ready.countDown() else end(IOException("unexpected relay text: $text"))
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = frames.put(bytes.toByteArray())
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        end(IOException("relay closed ($code ${reason.ifEmpty { "no reason" }})"))
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(IOException("relay closed ($code)"))
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(t)

    private fun end(cause: Throwable) {
        if (error == null) error = cause
        ready.countDown()
        frames.put(EOF)
    }

    fun awaitReady() {
        if (!ready.await(45, TimeUnit.SECONDS) || error != null) throw IOException("relay did not become ready", error)
    }

    val input = object : InputStream() {
        private var frame = ByteArray(0)
        private var position = 0
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            while (position == frame.size) {
                if (frame === EOF) return -1
                frame = frames.take()
                position = 0
                if (frame === EOF) frames.put(EOF)
            }
            val count = minOf(length, frame.size - position)
            System.arraycopy(frame, position, buffer, offset, count)
            position += count
            return count
        }
        override fun close() = this@RelayPipe.close()
    }

    val output = object : OutputStream() {
        private val pending = ByteArrayOutputStream()
        override fun write(value: Int) = pending.write(value)
        override fun write(data: ByteArray, offset: Int, length: Int) = pending.write(data, offset, length)
        override fun flush() {
            val bytes = pending.toByteArray()
            pending.reset()
            for (start in bytes.indices step FRAME) {
                while (socket.queueSize() > (1 shl 20) && error == null) Thread.sleep(5)
                val frame = bytes.toByteString(start, minOf(FRAME, bytes.size - start))
                if (error != null || !socket.send(frame)) throw IOException("relay closed", error)
            }
        }
        override fun close() = this@RelayPipe.close()
    }

    fun close() {
        socket.close(1000, null)
        end(IOException("closed"))
    }

    private companion object { val EOF = ByteArray(0) }
}

/** What the phone has answered so far, filled in by the thread that drains its records. */
class Outcome {
    var acks = 0L
    var status = -1
    var reason = ""
    var failure: Throwable? = null
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()

    fun update(change: Outcome.() -> Unit) = lock.withLock { change(); changed.signalAll() }

    fun await(done: Outcome.() -> Boolean) = lock.withLock {
        while (!done() && failure == null) changed.await()
        failure?.let { throw IOException(it.message ?: it.toString(), it) }
    }
}

private fun join(http: OkHttpClient, code: String): JSONObject {
    val body = JSONObject().put("code", code).put("security_mode", "web-v1").toString()
        .toRequestBody("application/json; charset=utf-8".toMediaType())
    http.newCall(Request.Builder().url("$API/sessions/join").post(body).build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw IOException("join refused: HTTP ${response.code} $text")
        val json = JSONObject(text)
        val token = Regex("[A-Za-z0-9_-]{16,128}")
        if (json.optString("status") != "matched" || json.optString("security_mode") != "web-v1" ||
            !token.matches(json.optString("session_id")) || !token.matches(json.optString("relay_token_b"))
        ) throw IOException("unexpected join answer: $text")
        return json
    }
}

private fun identity(file: File?): Pair<String, KeyPair> {
    if (file != null && file.exists()) ObjectInputStream(file.inputStream()).use {
        @Suppress("UNCHECKED_CAST")
        return it.readObject() as Pair<String, KeyPair>
    }
    val pair = UUID.randomUUID().toString() to KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    file?.let { ObjectOutputStream(it.outputStream()).use { out -> out.writeObject(pair) } }
    return pair
}

/** The checks WebFileReceiver makes on a name; a browser would refuse such a file before offering it. */
private fun safeName(name: String) = name.isNotEmpty() && name == name.trim() && !name.startsWith(".") &&
    !name.endsWith(".") && !name.matches(Regex(".*[<>:\"/\\\\|?*].*")) &&
    name.codePoints().noneMatch(Character::isISOControl) && name.toByteArray().size <= 240

fun main(args: Array<String>) {
    val rest = args.toMutableList()
    fun option(flag: String): String? = rest.indexOf(flag).takeIf { it >= 0 }?.let { rest.removeAt(it); rest.removeAt(it) }
    val distrust = rest.remove("--distrust")
    val name = option("--name") ?: "Webbläsare"
    val keyFile = option("--key")?.let(::File)
    val delay = option("--chunk-delay")?.toLong() ?: 0L
    val code = rest.removeFirstOrNull()
    val files = rest.map(::File)
    if (code == null || !code.matches(Regex("[0-9]{6}")) || files.isEmpty() || files.size > 100) {
        System.err.println("usage: WebSendKt [--name NAME] [--distrust] [--key FILE] [--chunk-delay MS] CODE(6 digits) FILE... (1..100 files)")
        exitProcess(1)
    }
    val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).pingInterval(30, TimeUnit.SECONDS).build()
    var pipe: RelayPipe? = null
    val result = try {
        files.firstOrNull { !it.isFile || !safeName(it.name) }?.let { throw IOException("not a sendable file: $it") }
        if (files.sumOf { it.length() } > WebFileReceiver.MAX_FILE_SIZE) throw IOException("more than 1 TiB in total")
        val (id, keys) = identity(keyFile)
        val joined = join(http, code)
        val session = joined.getString("session_id")
        println("joined code $code: session $session")
        pipe = RelayPipe(http, session, joined.getString("relay_token_b")).also { it.awaitReady() }
        println("relay ready (side B); handshake…")
        val signer = WebSecureChannel.Signer { transcript ->
            Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(transcript); sign() }
        }
        var asked = false
        val channel = try {
            WebSecureChannel.connect(pipe.input, pipe.output, true, session, id, name, keys.public.encoded, signer) { peer ->
                asked = true
                println("phone: ${peer.name} (id ${peer.id})")
                println("phone key fingerprint: ${peer.fingerprint.chunked(8).joinToString(" ")}")
                println("verification code (the phone shows the same): ${peer.verificationCode.chunked(8).joinToString(" ")}")
                println((if (distrust) "answering: do not trust" else "answering: trust") + "; waiting for the phone's decision…")
                !distrust
            }
        } catch (error: IOException) {
            if (!(distrust && asked) && error.message != "Identity verification rejected") throw error
            null
        }
        channel?.use { sendFiles(it, name, files, delay) }
            ?: ("rejected: identity verification declined " + (if (distrust) "here (--distrust)" else "on the phone") to 2)
    } catch (error: Exception) {
        "failed: ${error.message ?: error}" + (pipe?.error?.let { " (${it.message})" } ?: "") to 1
    } finally {
        pipe?.close()
    }
    println(result.first)
    exitProcess(result.second)
}

private fun sendFiles(channel: WebSecureChannel, name: String, files: List<File>, delay: Long): Pair<String, Int> {
    println("identity accepted on both sides; offering ${files.size} file(s)")
    val outcome = Outcome()
    thread(isDaemon = true, name = "websend-acks") {
        try {
            while (true) when (val tag = channel.input.readUnsignedByte()) {
                0x10 -> outcome.update { acks++ }
                2 -> outcome.update { status = 2 }
                3 -> {
                    val reason = ByteArray(channel.input.readInt().also { require(it in 1..4096) { "bad reason length" } })
                    channel.input.readFully(reason)
                    outcome.update { status = 3; this.reason = String(reason, Charsets.UTF_8) }
                    return@thread
                }
                6 -> { outcome.update { status = 6 }; return@thread }
                else -> throw IOException("unexpected byte $tag from the phone")
            }
        } catch (error: Throwable) {
            outcome.update { if (status != 3 && status != 6) failure = error }
        }
    }
    var records = 0L
    fun record(write: DataOutputStream.() -> Unit) {
        outcome.await { records - acks < WINDOW }
        channel.output.write()
        channel.output.flush()
        records++
    }
    record {
        write("SWIFTDROP".toByteArray(Charsets.US_ASCII))
        writeInt(2)
        writeByte(1)
        text(name)
        writeInt(files.size)
        for (file in files) {
            text(file.name)
            text(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            writeLong(file.length())
        }
    }
    outcome.await { status != -1 }
    if (outcome.status == 3) return "rejected: ${outcome.reason}" to 2
    println("accepted by the phone; sending…")
    val buffer = ByteArray(CHUNK)
    var total = 0L
    files.forEachIndexed { index, file ->
        println("sending ${file.name} (${file.length()} bytes)")
        record { writeByte(4); writeInt(index) }
        var sent = 0L
        file.inputStream().use { input ->
            while (sent < file.length()) {
                val count = input.read(buffer, 0, minOf(CHUNK.toLong(), file.length() - sent).toInt())
                if (count < 0) throw IOException("${file.name} shrank while sending")
                record { writeInt(count); write(buffer, 0, count) }
                sent += count
                if (delay > 0) Thread.sleep(delay)
            }
        }
        record { writeInt(0) }
        total += sent
    }
    record { writeByte(5) }
    try {
        outcome.await { status == 6 }
    } catch (error: IOException) {
        throw IOException("all bytes sent, but no final acknowledgement from the phone: ${error.message}", error)
    }
    return "accepted and done: ${files.size} file(s), $total bytes" to 0
}

private fun DataOutputStream.text(value: String) = value.toByteArray(Charsets.UTF_8).let { writeInt(it.size); write(it) }
