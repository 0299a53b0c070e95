package com.selvenia.swiftdrop.web

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object WebEndpoints {
    /** Header that carries the web access secret; it is left out while the secret is empty. */
    private const val ACCESS_HEADER = "X-SwiftDrop-Web-Access"

    /**
     * A fresh client for one web session: redirects off, and the access secret on every request.
     */
    fun client(access: String): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .apply {
            if (access.isNotEmpty()) {
                addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header(ACCESS_HEADER, access).build())
                }
            }
        }
        .build()

    /** Throws IllegalArgumentException unless [url] has the given scheme, a host and no user info. */
    fun requireEndpoint(url: String, scheme: String) {
        val uri = URI(url)
        require(
            uri.scheme.equals(scheme, ignoreCase = true) &&
                !uri.host.isNullOrEmpty() &&
                uri.userInfo == null,
        ) { "Invalid web endpoint" }
    }
}

/** A connected pair of loopback sockets. */
fun openWebLoopbackSockets(): Pair<Socket, Socket> = ServerSocket().use { server ->
    server.reuseAddress = true
    server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
    val first = Socket()
    try {
        first.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort), 5_000)
        first to server.accept()
    } catch (error: Throwable) {
        first.close()
        throw error
    }
}
