/*
 * Contract for a peer-discovery backend: advertising and discovery are started and stopped
 * independently and shut down with close, with results delivered through Listener callbacks.
 */
package com.selvenia.swiftdrop.discovery

interface PeerDiscovery {
    interface Listener {
        fun onDevicesChanged(devices: List<SwiftDropDevice>)
        fun onDiscoveryStarted()
        fun onAdvertisingChanged(isAdvertising: Boolean)
        fun onDiscoveryError(message: String)
    }

    fun startAdvertising()
    fun stopAdvertising()
    fun startDiscovery()
    fun stopDiscovery()
    fun close()
}
