/*
 * Keeps discovered peers keyed by service name, ignores entries carrying the local device id, and
 * returns a fresh sorted list after each change so the caller can publish it directly.
 */
package com.selvenia.swiftdrop.discovery

import java.util.Locale

internal class DiscoveredDeviceStore(
    private val localDeviceId: String,
) {
    private val devicesByServiceName = linkedMapOf<String, SwiftDropDevice>()

    fun put(device: SwiftDropDevice): List<SwiftDropDevice> {
        if (device.id != localDeviceId) {
            // A later device with the same service name replaces the earlier entry.
            devicesByServiceName[device.serviceName] = device
        }
        return snapshot()
    }

    fun remove(serviceName: String): List<SwiftDropDevice> {
        devicesByServiceName.remove(serviceName)
        return snapshot()
    }

    fun clear(): List<SwiftDropDevice> {
        devicesByServiceName.clear()
        return snapshot()
    }

    /**
     * Sorted by lowercased display name, so "alpha" comes before "Beta" whatever the arrival
     * order.
     */
    private fun snapshot(): List<SwiftDropDevice> =
        devicesByServiceName.values.sortedBy { it.name.lowercase(Locale.ROOT) }
}
