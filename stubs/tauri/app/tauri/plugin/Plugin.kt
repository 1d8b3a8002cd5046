/*
 * Stand-in for Tauri's Android runtime (not served by any registry we reach): the plug-in base
 * class. startActivityForResult launches the intent and leaves the result for the host, which
 * hands it to the plug-in's @ActivityCallback method of that name.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView

abstract class Plugin(private val activity: Activity) {
    /** The call waiting on a launched activity, and the name of the callback for its result. */
    @Volatile
    var pendingActivityResult: Pair<Invoke, String>? = null

    open fun load(webView: WebView) {}

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        pendingActivityResult = invoke to callbackName
        activity.startActivityForResult(intent, 0)
    }
}
