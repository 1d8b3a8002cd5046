/*
 * Stand-in for Tauri's Android runtime (not served by any registry we reach): a channel to the
 * front end, named by the call that passed it; the host decides where its messages go.
 */
package app.tauri.plugin

class Channel(private val onMessage: (JSObject) -> Unit) {
    fun send(data: JSObject) = onMessage(data)
}
