/*
 * Stand-in for Tauri's Android runtime (not served by any registry we reach): a JSONObject whose
 * put returns JSObject, so calls chain.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
