/*
 * Runs two NsdPeerDiscovery instances in one JVM, one advertising and one also discovering, and
 * checks that the finder lists the peer once, never itself, then an empty list after the peer
 * stops advertising. Both listeners feed the same blocking queues, because NSD calls back on its
 * own thread, and the test thread polls those queues with 20-second timeouts. awaitList skips
 * intermediate lists until one meets its predicate. Every instance created is closed after the
 * test.
 */
package com.selvenia.swiftdrop.discovery

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two phones' discovery in one process, over the NSD stand-in (JmDNS); NSD calls back on its own thread. */
@RunWith(RobolectricTestRunner::class)
class NsdPeerDiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every device list either instance reports, in arrival order.
     */
    private val lists = LinkedBlockingQueue<List<SwiftDropDevice>>()
    /**
     * One entry per advertising change from either instance.
     */
    private val advertising = LinkedBlockingQueue<Boolean>()
    private val started = mutableListOf<NsdPeerDiscovery>()

    @After fun close() = started.forEach(NsdPeerDiscovery::close)

    private fun discovery(): NsdPeerDiscovery = NsdPeerDiscovery(app, object : PeerDiscovery.Listener {
        override fun onDevicesChanged(devices: List<SwiftDropDevice>) { lists += devices }
        override fun onDiscoveryStarted() = Unit
        override fun onAdvertisingChanged(isAdvertising: Boolean) { advertising += isAdvertising }
        override fun onDiscoveryError(message: String) = Unit
    }).also { started += it }

    private fun awaitList(predicate: (List<SwiftDropDevice>) -> Boolean): List<SwiftDropDevice>? {
        while (true) {
            // Returns null if no list arrives for 20 seconds; lists that miss the predicate are
            // dropped.
            val devices = lists.poll(20, SECONDS) ?: return null
            if (predicate(devices)) return devices
        }
    }

    companion object {
        /** On loopback, unless the NSD stand-in already picked its address earlier in this JVM. */
        @BeforeClass @JvmStatic fun onLoopback() {
            if (System.getProperty("swiftdrop.nsd.address") == null) System.setProperty("swiftdrop.nsd.address", "127.0.0.1")
        }
    }

    @Test fun discoveryListsAnAdvertisingPeerButNotItselfAndDropsItWhenItStops() {
        val finder = discovery()
        // The other phone has its own device id.
        app.getSharedPreferences("swiftdrop_device", Context.MODE_PRIVATE).edit().clear().commit()
        val peer = discovery()
        finder.startAdvertising()
        peer.startAdvertising()
        // Each instance must report advertising as started within 20 seconds.
        assertEquals(listOf(true, true), listOf(advertising.poll(20, SECONDS), advertising.poll(20, SECONDS)))

        finder.startDiscovery()

        // single fails unless exactly one device is listed, which must be the peer and not the
        // finder.
        val listed = awaitList { it.isNotEmpty() }?.single()
        // The service name equals the device name, the port is 53318 and fastLan is true; host
        // addresses are copied from the listed device since they are not known ahead.
        assertEquals(SwiftDropDevice(peer.localDeviceId, peer.localDeviceName, peer.localDeviceName, listed?.hostAddresses.orEmpty(), 53318, fastLan = true), listed)
        // Keeps the equality above from passing with an empty address list.
        assertTrue(listed!!.hostAddresses.isNotEmpty())
        peer.stopAdvertising()
        // Once the peer stops, an empty list must arrive.
        assertEquals(emptyList<SwiftDropDevice>(), awaitList { it.isEmpty() })
    }
}
