/*
 * Advertises this device over DNS-SD and browses for other services of the same type on the local
 * network, turning resolved services into SwiftDropDevice entries that are reported to the
 * listener. Registration and discovery each keep one NsdManager listener in a field. Those fields,
 * together with advertisingRequested, decide whether a Wi-Fi multicast lock is held, and
 * updateMulticastLock runs after each change to them. Found services are queued and resolved one
 * at a time. A persisted random device id filters out this device's own advertisement and is used
 * as a suffix in the advertised name.
 */
package com.selvenia.swiftdrop.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.edit
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

class NsdPeerDiscovery(
    context: Context,
    private val listener: PeerDiscovery.Listener,
) : PeerDiscovery {
    private val applicationContext = context.applicationContext
    private val nsdManager = applicationContext.getSystemService(NsdManager::class.java)
    private val wifiManager = applicationContext.getSystemService(WifiManager::class.java)

    /**
     * Saved in shared preferences when first created, so later instances reuse the same id.
     */
    val localDeviceId: String = loadOrCreateDeviceId()
    /**
     * Must stay declared after localDeviceId: readableDeviceName reads it, and property
     * initializers run top to bottom.
     */
    val localDeviceName: String = readableDeviceName()

    /**
     * Declared after localDeviceId for the same reason.
     */
    private val deviceStore = DiscoveredDeviceStore(localDeviceId)
    /**
     * Services waiting to be resolved. The resolving flag below marks that a resolveService call
     * is in flight, so at most one runs at a time.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * Holds what the caller asked for, which can differ from registrationListener while a register
     * or unregister is pending. The callbacks compare the two to decide whether to restart or
     * clean up.
     */
    private var advertisingRequested = false
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolving = false
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun startAdvertising() {
        if (advertisingRequested) return
        advertisingRequested = true
        // A listener is still attached, for example when an unregister is still pending. Only the
        // flag is set again here; onServiceUnregistered then sees it and registers anew.
        if (registrationListener != null) {
            updateMulticastLock()
            return
        }
        updateMulticastLock()

        val localRegistrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                // Stop was requested while registration was pending, so the new registration is
                // undone instead of being reported.
                if (!advertisingRequested) {
                    unregisterSafely(this)
                    return
                }
                listener.onAdvertisingChanged(true)
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // The identity check keeps a late callback from an older listener from clearing a
                // newer one.
                if (registrationListener === this) registrationListener = null
                advertisingRequested = false
                updateMulticastLock()
                listener.onAdvertisingChanged(false)
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                // Read before the state is cleared, so a start requested during the unregister
                // round-trip is replayed below.
                val shouldRestart = advertisingRequested
                if (registrationListener === this) registrationListener = null
                listener.onAdvertisingChanged(false)
                if (shouldRestart) {
                    // Cleared first because startAdvertising returns at once when the flag is
                    // already set.
                    advertisingRequested = false
                    startAdvertising()
                } else {
                    updateMulticastLock()
                }
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (registrationListener === this) registrationListener = null
                listener.onAdvertisingChanged(false)
                updateMulticastLock()
            }
        }
        // Stored before registering so that stopAdvertising can unregister it and a repeated
        // startAdvertising takes the early path.
        registrationListener = localRegistrationListener

        // Peers read the id, display name and protocol version from these attributes.
        // toSwiftDropDevice falls back to serviceName only when the name attribute is absent.
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = localDeviceName
            serviceType = SERVICE_TYPE
            port = FAST_LAN_PORT
            setAttribute(ATTRIBUTE_APP, APP_MARKER)
            setAttribute(ATTRIBUTE_VERSION, PROTOCOL_VERSION)
            setAttribute(ATTRIBUTE_DEVICE_ID, localDeviceId)
            setAttribute(ATTRIBUTE_DEVICE_NAME, localDeviceName)
        }

        // A throwing registerService is rolled back the same way as onRegistrationFailed.
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, localRegistrationListener)
        } catch (_: Exception) {
            if (registrationListener === localRegistrationListener) registrationListener = null
            advertisingRequested = false
            updateMulticastLock()
            listener.onAdvertisingChanged(false)
        }
    }

    override fun stopAdvertising() {
        // Nothing to do when there is neither a request nor a live registration. Otherwise the
        // listener hears false at once, and may hear it again from onServiceUnregistered.
        if (!advertisingRequested && registrationListener == null) return
        advertisingRequested = false
        registrationListener?.let(::unregisterSafely)
        listener.onAdvertisingChanged(false)
        updateMulticastLock()
    }

    override fun startDiscovery() {
        // Only one discovery session at a time. A new session publishes an empty device list,
        // drops queued resolves and resets the in-flight flag.
        if (discoveryListener != null) return
        listener.onDevicesChanged(deviceStore.clear())
        resolveQueue.clear()
        resolving = false

        val localDiscoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                listener.onDiscoveryStarted()
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Compares against the type without its trailing dot, so "_swiftdrop._tcp."
                // becomes "_swiftdrop._tcp" and a reported type with or without the dot matches.
                if (serviceInfo.serviceType.startsWith(SERVICE_TYPE.removeSuffix("."))) {
                    resolveQueue.addLast(serviceInfo)
                    resolveNext()
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Removal goes by service name, the same key put uses, because the device id is
                // not available on loss.
                listener.onDevicesChanged(deviceStore.remove(serviceInfo.serviceName))
            }

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Clearing the field lets a later startDiscovery try again and lets
                // updateMulticastLock release the lock if advertising is off.
                if (discoveryListener === this) discoveryListener = null
                updateMulticastLock()
                listener.onDiscoveryError("NSD discovery failed ($errorCode)")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (discoveryListener === this) discoveryListener = null
                updateMulticastLock()
            }
        }
        discoveryListener = localDiscoveryListener
        // Acquired before discoverServices so multicast replies are not dropped while the session
        // starts.
        updateMulticastLock()
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, localDiscoveryListener)
        } catch (e: Exception) {
            if (discoveryListener === localDiscoveryListener) discoveryListener = null
            updateMulticastLock()
            listener.onDiscoveryError(e.message ?: "NSD discovery could not start")
        }
    }

    override fun stopDiscovery() {
        val currentDiscoveryListener = discoveryListener ?: return
        // Cleared before stopping so resolveNext starts no further resolves. The resolving flag is
        // left as is; startDiscovery resets it.
        discoveryListener = null
        resolveQueue.clear()
        try {
            nsdManager.stopServiceDiscovery(currentDiscoveryListener)
        } catch (_: Exception) {
        }
        updateMulticastLock()
    }

    override fun close() {
        stopDiscovery()
        stopAdvertising()
        // Runs last, whatever state the two stop calls left behind.
        releaseMulticastLock()
    }

    private fun resolveNext() {
        // Returns while a resolve is in flight or after discovery stopped. Each success, failure
        // or exception clears resolving and pulls the next queued service, so the queue drains one
        // entry at a time.
        if (resolving || discoveryListener == null) return
        val serviceInfo = resolveQueue.pollFirst() ?: return
        resolving = true
        try {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    resolving = false
                    toSwiftDropDevice(serviceInfo)?.let { listener.onDevicesChanged(deviceStore.put(it)) }
                    resolveNext()
                }

                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    resolving = false
                    resolveNext()
                }
            })
        } catch (_: Exception) {
            resolving = false
            resolveNext()
        }
    }

    private fun toSwiftDropDevice(serviceInfo: NsdServiceInfo): SwiftDropDevice? {
        // Services without the app marker or without a device id are ignored, as is this device's
        // own advertisement.
        if (serviceInfo.attributeString(ATTRIBUTE_APP) != APP_MARKER) return null
        val attributeDeviceId = serviceInfo.attributeString(ATTRIBUTE_DEVICE_ID) ?: return null
        if (attributeDeviceId == localDeviceId) return null

        // From API 34 several addresses can be reported; older versions give at most one, through
        // the deprecated host field.
        val hosts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses.mapNotNull { it.hostAddress }
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(serviceInfo.host?.hostAddress)
        }
        // The last positional argument is true only when the version attribute equals
        // PROTOCOL_VERSION. A peer sending "2" is still listed, but with false.
        return SwiftDropDevice(
            id = attributeDeviceId,
            name = serviceInfo.attributeString(ATTRIBUTE_DEVICE_NAME) ?: serviceInfo.serviceName,
            serviceName = serviceInfo.serviceName,
            hostAddresses = hosts,
            port = serviceInfo.port,
            serviceInfo.attributeString(ATTRIBUTE_VERSION) == PROTOCOL_VERSION,
        )
    }

    /**
     * TXT values are raw bytes; a key that is absent or has no value yields null.
     */
    private fun NsdServiceInfo.attributeString(name: String): String? =
        attributes[name]?.toString(Charsets.UTF_8)

    private fun unregisterSafely(listener: NsdManager.RegistrationListener) {
        try {
            nsdManager.unregisterService(listener)
        } catch (_: Exception) {
            // If unregisterService throws, the state is reset here the way onUnregistrationFailed
            // would reset it.
            if (registrationListener === listener) registrationListener = null
            updateMulticastLock()
        }
    }

    private fun updateMulticastLock() {
        // A lock is needed while advertising is requested or a discovery listener exists. It is
        // not reference-counted, so a single release frees it.
        val requiresLock = advertisingRequested || discoveryListener != null
        if (requiresLock && multicastLock == null) {
            try {
                multicastLock = wifiManager.createMulticastLock("swiftdrop-nsd").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (_: Exception) {
                // On failure the field stays null, so the next call tries again, and NSD carries
                // on without the lock.
                multicastLock = null
            }
        } else if (!requiresLock) releaseMulticastLock()
    }

    private fun releaseMulticastLock() {
        try {
            // Releases only a held lock. The field is cleared even if release throws, so a later
            // update creates a new lock.
            multicastLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        } finally {
            multicastLock = null
        }
    }

    private fun readableDeviceName(): String {
        // Capitalizes the first letter of the manufacturer. When the model already starts with it,
        // the manufacturer is not repeated: "google" with "Pixel 8" gives "Google Pixel 8", and
        // "Samsung" with "Samsung SM-X" gives "Samsung SM-X".
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { character ->
            if (character.isLowerCase()) character.titlecase(Locale.getDefault()) else character.toString()
        }
        val model = Build.MODEL
        val base = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        // The last four characters of the device id tell two identical models apart, and the
        // result is capped at MAX_SERVICE_NAME_BYTES of UTF-8.
        return truncateUtf8("$base · ${localDeviceId.takeLast(4)}", MAX_SERVICE_NAME_BYTES)
    }

    /**
     * Re-encodes the growing prefix for each character and stops at the first one that would
     * exceed maxBytes; the middle dot counts as two bytes.
     */
    private fun truncateUtf8(value: String, maxBytes: Int): String {
        val output = StringBuilder()
        for (character in value) {
            if ((output.toString() + character).toByteArray(Charsets.UTF_8).size > maxBytes) break
            output.append(character)
        }
        return output.toString()
    }

    private fun loadOrCreateDeviceId(): String {
        val preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val existing = preferences.getString(KEY_DEVICE_ID, null)
        // An id saved earlier is returned unchanged; only the first call generates and stores a
        // UUID.
        if (existing != null) return existing
        return UUID.randomUUID().toString().also {
            preferences.edit { putString(KEY_DEVICE_ID, it) }
        }
    }

    companion object {
        const val SERVICE_TYPE = "_swiftdrop._tcp."
        const val TRANSFER_PORT = 53317
        const val FAST_LAN_PORT = 53318
        private const val PREFERENCES_NAME = "swiftdrop_device"
        private const val KEY_DEVICE_ID = "device_id"
        private const val APP_MARKER = "swiftdrop"
        private const val PROTOCOL_VERSION = "3"
        private const val ATTRIBUTE_APP = "app"
        private const val ATTRIBUTE_VERSION = "version"
        private const val ATTRIBUTE_DEVICE_ID = "device-id"
        private const val ATTRIBUTE_DEVICE_NAME = "device-name"
        private const val MAX_SERVICE_NAME_BYTES = 60
    }
}
