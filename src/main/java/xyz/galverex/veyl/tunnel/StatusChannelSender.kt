/*
 * Sends tunnel statuses to the frontend on the Channel that tunnelStart was given, one at a time in
 * the order they were posted; a failed send is only logged.
 */
package xyz.galverex.veyl.tunnel

import android.util.Log
import app.tauri.plugin.Channel
import app.tauri.plugin.JSObject

class StatusChannelSender(private val channel: Channel) {
    @Synchronized
    fun post(status: TunnelStatus) {
        runCatching { channel.send(JSObject(status.toJson().toString())) }
            .onFailure { Log.w(TAG, "status channel send failed: ${it.message}") }
    }

    private companion object {
        const val TAG = "VeylStatusChannel"
    }
}
