/*
 * Holds at most one InternetRoute: the first lock wins by compare-and-set, and every later lock
 * throws IllegalStateException.
 */
package com.selvenia.swiftdrop.transport

import java.util.concurrent.atomic.AtomicReference

class RouteLock {
    private val selected = AtomicReference<InternetRoute?>()

    val route: InternetRoute? get() = selected.get()

    fun lock(route: InternetRoute) {
        check(selected.compareAndSet(null, route)) { "Route already locked" }
    }
}
