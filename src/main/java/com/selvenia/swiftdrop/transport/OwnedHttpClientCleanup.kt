/*
 * Tears down an OkHttpClient at most once, on a shared IO coroutine scope so close() returns
 * without blocking.
 */
package com.selvenia.swiftdrop.transport

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal class OwnedHttpClientCleanup(
    private val client: OkHttpClient,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        scope.launch {
            try {
                client.dispatcher.cancelAll()
                client.connectionPool.evictAll()
            } finally {
                client.dispatcher.executorService.shutdown()
            }
        }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed cleanup from cancelling the scope that the others share.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
