/*
 * Holds a tunnel error as a code and message, with an optional reason and hint; toJson leaves out
 * null optionals entirely rather than writing JSON nulls.
 */
package xyz.galverex.veyl.tunnel

import org.json.JSONObject

data class TunnelErrorInfo(
    val code: String,
    val message: String,
    val reason: String? = null,
    val hint: String? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("code", code)
        json.put("message", message)
        reason?.let { json.put("reason", it) }
        hint?.let { json.put("hint", it) }
        return json
    }
}
