/*
 * Decides, from the set of held lease names, whether a receiver or a new lease may start. Send and
 * web leases exclude receiving, and at most one lease starting with receive: is allowed.
 */
package com.selvenia.swiftdrop

fun receiverMayStart(
    leases: Set<String>,
    isLan: Boolean,
    foreground: Boolean,
): Boolean {
    if (leases.contains("send") || leases.contains("web")) return false
    if (leases.any { it.startsWith("receive:") }) return false
    // A LAN receiver also needs the app in the foreground and no relay lease.
    if (isLan && (!foreground || leases.contains("relay"))) return false
    return true
}

fun leaseMayStart(leases: Set<String>, kind: String): Boolean {
    if (leases.contains(kind)) return true
    return when {
        kind == "send" || kind == "web" || kind == "relay" -> leases.isEmpty()
        kind.startsWith("receive:") ->
            !leases.contains("send") &&
                !leases.contains("web") &&
                leases.none { it.startsWith("receive:") }
        else -> false
    }
}
