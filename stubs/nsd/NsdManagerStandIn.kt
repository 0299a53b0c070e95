// Stand-in for Android's NsdManager (not part of the app): Robolectric's own finds nothing, so this
// shadow does real DNS-SD on the LAN through JmDNS, for the calls NsdPeerDiscovery makes. As in the
// framework, callbacks arrive in order on one background thread named "NsdManager".
// Load it with robolectric.properties `shadows=stubs.nsd.NsdManagerStandIn` or
// @Config(shadows = [NsdManagerStandIn::class]). JmDNS binds to the first non-loopback IPv4 address
// that is up (in a namespace: its veth), else 127.0.0.1; -Dswiftdrop.nsd.address=IP picks another.
package stubs.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NsdManager::class)
class NsdManagerStandIn {
    @Implementation
    fun registerService(serviceInfo: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        require(protocolType == NsdManager.PROTOCOL_DNS_SD) { "Unsupported protocol" }
        // Only the port is checked here. The framework also throws IllegalArgumentException for an
        // empty service name or type.
        require(serviceInfo.port > 0) { "Invalid port number" }
        val info = ServiceInfo.create(jmdnsType(serviceInfo.serviceType), serviceInfo.serviceName, serviceInfo.port, 0, 0, serviceInfo.attributes)
        require(registrations.putIfAbsent(listener, serviceInfo) == null) { "listener already in use" }
        work.execute {
            try {
                jmdns.registerService(info)
                published[listener] = info
                // JmDNS, like the framework, renames the service on a name conflict.
                serviceInfo.serviceName = info.name
                callback { listener.onServiceRegistered(serviceInfo) }
            } catch (_: Exception) {
                registrations.remove(listener)
                callback { listener.onRegistrationFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR) }
            }
        }
    }

    @Implementation
    fun unregisterService(listener: NsdManager.RegistrationListener) {
        val serviceInfo = registrations.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        work.execute {
            published.remove(listener)?.let(jmdns::unregisterService)
            callback { listener.onServiceUnregistered(serviceInfo) }
        }
    }

    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        // An empty service type is not rejected here, unlike the framework, which throws
        // IllegalArgumentException.
        require(protocolType == NsdManager.PROTOCOL_DNS_SD) { "Unsupported protocol" }
        val browser = Browser(serviceType, listener)
        require(discoveries.putIfAbsent(listener, browser) == null) { "listener already in use" }
        work.execute {
            callback { listener.onDiscoveryStarted(serviceType) }
            jmdns.addServiceListener(browser.type, browser)
        }
    }

    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val browser = discoveries.remove(listener) ?: throw IllegalArgumentException("listener not registered")
        work.execute {
            jmdns.removeServiceListener(browser.type, browser)
            callback { listener.onDiscoveryStopped(browser.serviceType) }
        }
    }

    @Suppress("DEPRECATION")
    @Implementation
    fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val type = jmdnsType(serviceInfo.serviceType)
        resolving.execute {
            val found = jmdns.getServiceInfo(type, serviceInfo.serviceName, RESOLVE_TIMEOUT_MS)
            val addresses = found?.inetAddresses.orEmpty().sortedBy { it !is Inet4Address }
            callback {
                if (found == null || addresses.isEmpty()) {
                    listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
                } else {
                    listener.onServiceResolved(NsdServiceInfo(found.name, androidType(type)).apply {
                        port = found.port
                        host = addresses.first()
                        hostAddresses = addresses
                        found.propertyNames.toList().forEach { setAttribute(it, found.getPropertyBytes(it)) }
                    })
                }
            }
        }
    }

    private class Browser(val serviceType: String, val listener: NsdManager.DiscoveryListener) : ServiceListener {
        val type = jmdnsType(serviceType)
        override fun serviceAdded(event: ServiceEvent) = report(event) { listener.onServiceFound(it) }
        override fun serviceRemoved(event: ServiceEvent) = report(event) { listener.onServiceLost(it) }
        override fun serviceResolved(event: ServiceEvent) = Unit

        // Nothing reaches a listener after stopServiceDiscovery.
        private fun report(event: ServiceEvent, deliver: (NsdServiceInfo) -> Unit) = callback {
            if (discoveries[listener] === this) deliver(NsdServiceInfo(event.name, androidType(type)))
        }
    }

    companion object {
        private const val RESOLVE_TIMEOUT_MS = 6_000L
        /**
         * These maps are shared by every NsdManager in the process, while the framework keeps
         * listeners per NsdManager instance. So here one listener cannot be in use with two
         * managers at once.
         */
        private val registrations = ConcurrentHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val published = ConcurrentHashMap<NsdManager.RegistrationListener, ServiceInfo>()
        private val discoveries = ConcurrentHashMap<NsdManager.DiscoveryListener, Browser>()
        private val work = Executors.newSingleThreadExecutor { Thread(it, "NsdManager-work").apply { isDaemon = true } }
        private val resolving = Executors.newCachedThreadPool { Thread(it, "NsdManager-resolve").apply { isDaemon = true } }
        private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "NsdManager").apply { isDaemon = true } }

        /** The address JmDNS answers and advertises on. */
        val address: InetAddress by lazy {
            System.getProperty("swiftdrop.nsd.address")?.let(InetAddress::getByName)
                ?: NetworkInterface.networkInterfaces().toList()
                    .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
                    .flatMap { it.inetAddresses.toList() }
                    .firstOrNull { it is Inet4Address }
                ?: InetAddress.getByName("127.0.0.1")
        }
        private var started: JmDNS? = null

        init {
            // As when an app's process dies: the system withdraws its services, so peers see them lost.
            Runtime.getRuntime().addShutdownHook(Thread { synchronized(this) { started?.unregisterAllServices() } })
        }

        private val jmdns: JmDNS
            @Synchronized get() = started ?: JmDNS.create(address, "swiftdrop-" + address.hostAddress.replace('.', '-')).also { started = it }

        private fun callback(action: () -> Unit) = callbacks.execute(action)

        private fun jmdnsType(type: String) = type.trimEnd('.').removeSuffix(".local") + ".local."

        private fun androidType(jmdnsType: String) = jmdnsType.removeSuffix("local.")

        /** Withdraws everything and starts afresh with an empty cache. Robolectric calls no resetter of a
         *  custom shadow, so call this before each test (Application.onCreate or @Before). */
        @JvmStatic
        fun reset() {
            work.submit {
                synchronized(this) { started?.close(); started = null }
                registrations.clear(); published.clear(); discoveries.clear()
            }.get()
        }
    }
}
