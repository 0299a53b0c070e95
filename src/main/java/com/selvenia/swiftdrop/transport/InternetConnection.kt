package com.selvenia.swiftdrop.transport

import java.io.Closeable
import java.net.Socket

/** Connection returned by rendezvous negotiation; exposes one socket whatever the route. */
interface InternetConnection : Closeable {
    /**
     * Transfer code uses this socket directly, without knowing which route negotiation chose.
     */
    val socket: Socket
    val diagnostics: InternetTransferDiagnostics

    /** Waits up to [timeoutMillis] for the connection to stop and returns whether it did. */
    suspend fun awaitStopped(timeoutMillis: Long = 5_000L): Boolean
}
