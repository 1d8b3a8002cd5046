package xyz.galverex.veyl.tunnel

import app.tauri.plugin.Invoke
import org.json.JSONArray
import org.json.JSONObject

/** The payload of a resolved call; fails on a rejection. */
val Invoke.Answer?.payload: Any?
    get() = (this as? Invoke.Answer.Resolved ?: throw AssertionError("not resolved: $this")).data

/** The code of a rejected call; fails on a resolution. */
val Invoke.Answer?.code: String?
    get() = (this as? Invoke.Answer.Rejected ?: throw AssertionError("not rejected: $this")).code

fun args(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

/** A sing-box config with a tun inbound and one socks outbound per (tag, port). */
fun config(vararg nodes: Pair<String, Int>, tun: JSONObject = JSONObject()): String = JSONObject()
    .put("inbounds", JSONArray().put(
        tun.put("type", "tun").put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 1500).put("auto_route", true).put("route_exclude_address", JSONArray().put("192.168.0.0/16"))))
    .put("outbounds", JSONArray().apply {
        put(JSONObject().put("type", "selector").put("tag", "proxy").put("outbounds", JSONArray(nodes.map { it.first })))
        nodes.forEach { (tag, port) -> put(JSONObject().put("type", "socks").put("tag", tag).put("server", "127.0.0.1").put("server_port", port)) }
    })
    .toString()
