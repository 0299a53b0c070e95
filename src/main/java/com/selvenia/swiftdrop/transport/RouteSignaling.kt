/*
 * Sends and polls RouteMessage values; both pause controls do nothing by default.
 */
package com.selvenia.swiftdrop.transport

import java.io.Closeable

interface RouteSignaling : Closeable {
    fun send(message: RouteMessage)
    fun poll(timeoutMillis: Long): RouteMessage?
    fun continueControl() = Unit
    fun finishControl() = Unit
}
