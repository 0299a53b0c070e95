/*
 * Checks DiscoveredDeviceStore, whose put, remove and clear each return the current list: the
 * local id is left out, names sort without regard to case, a put with a known id replaces that
 * entry and remove works by service name.
 */
package com.selvenia.swiftdrop.discovery

import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveredDeviceStoreTest {
    /**
     * Each device gets the service name name-service and port 53318.
     */
    private fun device(id: String, name: String, address: String = "192.0.2.10") =
        SwiftDropDevice(id, name, serviceName = "$name-service", hostAddresses = listOf(address), port = 53318, fastLan = true)

    @Test fun listsOtherDevicesByNameAndReplacesOrRemovesThemByServiceName() {
        val store = DiscoveredDeviceStore(localDeviceId = "me")
        // A put for the local id returns an empty list, so the device never lists itself.
        assertEquals(emptyList<SwiftDropDevice>(), store.put(device("me", "Min telefon")))
        store.put(device("b", "Bertil"))
        // adam comes before Bertil although lowercase a sorts after uppercase B by char code, so
        // the order ignores case.
        assertEquals(listOf("adam", "Bertil"), store.put(device("a", "adam")).map { it.name })
        // A second put for id a replaces the entry, and adam now carries only the new address.
        assertEquals(listOf("192.0.2.99"), store.put(device("a", "adam", "192.0.2.99")).first().hostAddresses)
        // Removal goes by service name, not by id.
        assertEquals(listOf("adam"), store.remove("Bertil-service").map { it.name })
        assertEquals(emptyList<SwiftDropDevice>(), store.clear())
    }
}
