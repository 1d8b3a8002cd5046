/*
 * Snapshots the tunnel's connection state and turns it into a JSON object, writing each enum as
 * its wire value and leaving out any optional field that is null.
 */
package xyz.galverex.veyl.tunnel

import org.json.JSONObject

data class TunnelStatus(
    val state: ConnectionState,
    val substate: TunnelSubstate? = null,
    val profileId: String? = null,
    val node: String? = null,
    val error: TunnelErrorInfo? = null,
    val updatedAt: String = isoNow(),
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("state", state.wire)
        if (substate != null) json.put("substate", substate.wire)
        if (profileId != null) json.put("profileId", profileId)
        if (node != null) json.put("node", node)
        if (error != null) json.put("error", error.toJson())
        // Always written, unlike the optional keys above, so every serialized status has a
        // timestamp.
        json.put("updatedAt", updatedAt)
        return json
    }
}
