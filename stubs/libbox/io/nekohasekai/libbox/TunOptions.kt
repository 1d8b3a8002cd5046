/*
 * Stand-in for libbox (see Libbox.kt): the TUN settings read from a sing-box tun inbound.
 */
package io.nekohasekai.libbox

import org.json.JSONObject

class TunOptions internal constructor(inbound: JSONObject) {
    private val mtu = inbound.optInt("mtu", 9000)
    private val autoRoute = inbound.optBoolean("auto_route")
    private val addresses = prefixes(inbound.opt("address"))
    private val routes = prefixes(inbound.opt("route_address"))
    private val excludes = prefixes(inbound.opt("route_exclude_address"))
    private val includePackages = strings(inbound.optJSONArray("include_package"))
    private val excludePackages = strings(inbound.optJSONArray("exclude_package"))
    /** DNS is answered on the tun's own IPv4 address. */
    private val dnsServers = addresses.filter { !it.v6 }.take(1).map { it.address() }

    fun getMTU(): Int = mtu
    fun getAutoRoute(): Boolean = autoRoute
    fun getInet4Address() = RoutePrefixIterator(addresses.filter { !it.v6 })
    fun getInet6Address() = RoutePrefixIterator(addresses.filter { it.v6 })
    fun getInet4RouteAddress() = RoutePrefixIterator(routes.filter { !it.v6 })
    fun getInet6RouteAddress() = RoutePrefixIterator(routes.filter { it.v6 })
    fun getInet4RouteExcludeAddress() = RoutePrefixIterator(excludes.filter { !it.v6 })
    fun getInet6RouteExcludeAddress() = RoutePrefixIterator(excludes.filter { it.v6 })
    /** Routes for systems without exclusions: the route addresses, or the whole family when none. */
    fun getInet4RouteRange() = RoutePrefixIterator(range(false, "0.0.0.0"))
    fun getInet6RouteRange() = RoutePrefixIterator(range(true, "::"))
    fun getDNSMode(): DNSMode = DNSMode(if (dnsServers.isEmpty()) "disabled" else "hijack")
    fun getDNSServerAddress() = StringIterator(dnsServers)
    fun getIncludePackage() = StringIterator(includePackages)
    fun getExcludePackage() = StringIterator(excludePackages)

    /**
     * The exclude addresses are not taken out of this range, whereas libbox's route range removes
     * them, so a host without exclusion support would still route the excluded prefixes into the
     * TUN.
     */
    private fun range(v6: Boolean, any: String): List<RoutePrefix> =
        routes.filter { it.v6 == v6 }.ifEmpty {
            if (addresses.any { it.v6 == v6 }) listOf(RoutePrefix(any, 0)) else emptyList()
        }

    private fun prefixes(value: Any?): List<RoutePrefix> {
        val texts = (value as? String)?.let { listOf(it) } ?: strings(value as? org.json.JSONArray)
        return texts.map { text ->
            val address = text.substringBefore('/')
            val v6 = ':' in address
            RoutePrefix(address, text.substringAfter('/', if (v6) "128" else "32").toInt())
        }
    }
}

class RoutePrefix(private val host: String, private val length: Int) {
    internal val v6 get() = ':' in host
    fun address(): String = host
    fun prefix(): Int = length
}

class DNSMode(private val mode: String) {
    fun getValue(): String = mode
}

/** The iterators libbox hands out: one pass over a list. */
open class ItemIterator<T> internal constructor(items: List<T>) {
    private val iterator = items.iterator()
    fun hasNext() = iterator.hasNext()
    fun next(): T = iterator.next()
}

class RoutePrefixIterator(items: List<RoutePrefix>) : ItemIterator<RoutePrefix>(items)

class StringIterator(items: List<String>) : ItemIterator<String>(items)
