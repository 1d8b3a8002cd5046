/*
 * Stand-in for libbox (see Libbox.kt): the command server and the service it runs from a sing-box
 * config. start() makes it the server that command clients reach; a service runs between
 * startOrReloadService and closeService.
 */
package io.nekohasekai.libbox

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CommandServer(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private class Outbound(
        val tag: String,
        val type: String,
        val server: String?,
        val port: Int,
        val members: List<String>,
        var selected: String?,
    ) {
        @Volatile var urlTestTime = 0L
        @Volatile var urlTestDelay = 0
    }

    /** Outbounds of the running service by tag, in config order; null while no service runs. */
    @Volatile
    private var outbounds: LinkedHashMap<String, Outbound>? = null
    private val clients = CopyOnWriteArrayList<CommandClient>()

    /**
     * Clients reach the server through this static field in the same process, not through a socket
     * as in libbox, so only one server is reachable at a time.
     */
    fun start() {
        current = this
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        val root = JSONObject(config)
        val table = LinkedHashMap<String, Outbound>()
        forEachObject(root.optJSONArray("outbounds")) { item ->
            val members = strings(item.optJSONArray("outbounds"))
            val tag = item.getString("tag")
            table[tag] = Outbound(
                tag,
                item.optString("type"),
                item.optString("server").takeIf { it.isNotEmpty() },
                item.optInt("server_port"),
                members,
                item.optString("default").takeIf { it.isNotEmpty() } ?: members.firstOrNull(),
            )
        }
        forEachObject(root.optJSONArray("inbounds")) { inbound ->
            if (inbound.optString("type") != "tun") return@forEachObject
            val fd = platform.openTun(TunOptions(inbound))
            if (fd <= 0) error("open TUN failed: descriptor $fd")
        }
        outbounds = table
        pushOutbounds()
    }

    fun closeService() {
        outbounds = null
        val connected = clients.toList()
        clients.clear()
        connected.forEach { it.closed("service closed") }
    }

    fun close() {
        closeService()
        synchronized(Companion) { if (current === this) current = null }
    }

    internal fun attach(client: CommandClient) {
        runningTable()
        clients += client
        client.attached(items())
    }

    internal fun detach(client: CommandClient) {
        clients -= client
    }

    /** Times a TCP connect to the outbound's server: the delay in ms, at least 1, or 0 on failure. */
    internal fun urlTest(tag: String) {
        val outbound = runningTable()[tag] ?: error("outbound not found: $tag")
        val started = System.nanoTime()
        // This is a direct TCP connect from this process to the configured server and port, unlike
        // sing-box's URL test, which times an HTTP request made through the outbound. An outbound
        // without a server field always gets a delay of 0.
        val reached = outbound.server != null && runCatching {
            Socket().use { it.connect(InetSocketAddress(outbound.server, outbound.port), URL_TEST_TIMEOUT_MS) }
        }.isSuccess
        outbound.urlTestDelay = if (reached) maxOf(1, ((System.nanoTime() - started) / 1_000_000).toInt()) else 0
        outbound.urlTestTime = System.currentTimeMillis() / 1000
        pushOutbounds()
    }

    internal fun selectOutbound(group: String, outbound: String) {
        val selector = runningTable()[group]?.takeIf { it.type == "selector" }
            ?: error("group not found: $group")
        if (outbound !in selector.members) error("outbound not found in $group: $outbound")
        selector.selected = outbound
    }

    private fun runningTable() = outbounds ?: error("not_ready: no service running")

    private fun items() = outbounds.orEmpty().values.map {
        OutboundGroupItem(it.tag, it.urlTestTime, it.urlTestDelay)
    }

    private fun pushOutbounds() {
        val items = items()
        clients.forEach { it.outbounds(items) }
    }

    companion object {
        private const val URL_TEST_TIMEOUT_MS = 3000

        /** The started server that command clients connect to. */
        @Volatile
        internal var current: CommandServer? = null
    }
}

internal fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else List(array.length()) { array.getString(it) }

internal fun forEachObject(array: JSONArray?, action: (JSONObject) -> Unit) {
    for (i in 0 until (array?.length() ?: 0)) action(array!!.getJSONObject(i))
}
