/*
 * Describes one discovered peer with its addresses and port; the first address, if any, is
 * preferred.
 */
package com.selvenia.swiftdrop.discovery

data class SwiftDropDevice(
    val id: String,
    val name: String,
    val serviceName: String,
    val hostAddresses: List<String>,
    val port: Int,
    val fastLan: Boolean = false,
    val authenticated: Boolean = false,
) {
    /**
     * Null when hostAddresses is empty.
     */
    val preferredAddress: String?
        get() = hostAddresses.firstOrNull()
}
