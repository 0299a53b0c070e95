/*
 * Both entry points delegate to NegotiatedInternetConnection.connect with the given credentials,
 * and only the receiving side adds localPort; @Throws declares IOException for Java callers.
 */
package com.selvenia.swiftdrop.transport

import android.content.Context

import java.io.IOException

/** Opens Internet connections for the sending and the receiving side. */
internal object InternetConnections {
    @Throws(IOException::class)
    suspend fun forSender(context: Context, credentials: RelayCredentials): InternetConnection =
        NegotiatedInternetConnection.connect(context, credentials)

    @Throws(IOException::class)
    suspend fun forReceiver(
        context: Context,
        credentials: RelayCredentials,
        localPort: Int
    ): InternetConnection =
        NegotiatedInternetConnection.connect(
            context,
            credentials,
            localPort = localPort
        )
}
