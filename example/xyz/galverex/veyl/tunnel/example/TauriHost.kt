/*
 * Plays Tauri's and Android's part for the plug-in under Robolectric, for the example and the
 * tests. As Tauri: builds VeylTunnelPlugin with an Activity, calls load, dispatches each front-end
 * call to its @Command (a command that throws is rejected with its message), names channels and
 * hands activity results to the @ActivityCallback. As Android: runs the main looper on real time,
 * delivers started service intents to one VeylVpnService, destroys it when it stops itself,
 * answers the VPN consent screen, and installs the device stand-ins a phone has.
 */
package xyz.galverex.veyl.tunnel.example

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import xyz.galverex.veyl.tunnel.ConnectionState
import xyz.galverex.veyl.tunnel.TunnelRuntime
import xyz.galverex.veyl.tunnel.VeylTunnelPlugin
import xyz.galverex.veyl.tunnel.VeylVpnService
import xyz.galverex.veyl.tunnel.device.AndroidKeyStoreProvider

class TauriHost(consentGiven: Boolean = false, private val print: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin: VeylTunnelPlugin
    /** Every message sent on each named channel, in order. */
    val channels = ConcurrentHashMap<String, CopyOnWriteArrayList<JSObject>>()
    private val open = CopyOnWriteArrayList<Call>()
    private var service: ServiceController<VeylVpnService>? = null
    private var startId = 0
    private var shownNotification: String? = null
    private var lastPump = System.currentTimeMillis()

    class Call(val invoke: Invoke) {
        @Volatile
        var answer: Invoke.Answer? = null
    }

    init {
        AndroidKeyStoreProvider.install()
        ShadowVpnService.setPrepareResult(
            if (consentGiven) null else Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"),
        )
        plugin = VeylTunnelPlugin(activity)
        plugin.load(WebView(activity))
    }

    /** One line of a calls file: a front-end call, or something Android or the person does. */
    fun run(line: JSONObject) {
        when (val host = line.optString("host")) {
            "" -> call(line.getString("cmd"), line.optJSONObject("args") ?: JSONObject())
            "consent" -> consent(line.getBoolean("allow"))
            "alwaysOn" -> startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, VeylVpnService::class.java))
            "revoke" -> service?.get()?.onRevoke()
            "grantNotifications" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            else -> print("unknown host action: $host")
        }
        if (line.has("host")) pumpFor(500)
        pumpUntil { TunnelRuntime.status.state.let { it != ConnectionState.CONNECTING && it != ConnectionState.DISCONNECTING } || waitingOnConsent() }
    }

    /** Runs a call and waits for its answer, unless it is left waiting on the consent screen. */
    fun call(cmd: String, args: JSONObject = JSONObject()): Call {
        lateinit var call: Call
        val invoke = Invoke(args, ::channel) { answer ->
            call.answer = answer
            print("$cmd -> ${describe(answer)}")
        }
        call = Call(invoke)
        open += call
        val method = plugin.javaClass.methods.firstOrNull { it.name == cmd && it.isAnnotationPresent(Command::class.java) }
        try {
            if (method == null) invoke.reject("command $cmd not found", "not_found") else method.invoke(plugin, invoke)
        } catch (error: InvocationTargetException) {
            invoke.reject(error.targetException.message ?: error.targetException.javaClass.simpleName, null)
        }
        pumpUntil { open.all { it.answer != null || waitingOnConsent(it) } }
        open.removeAll { it.answer != null }
        return call
    }

    /** Waits for a call's answer. */
    fun await(call: Call): Invoke.Answer {
        pumpUntil { call.answer != null }
        return call.answer!!
    }

    fun consent(allow: Boolean) {
        val (invoke, callback) = plugin.pendingActivityResult ?: return print("consent: no consent screen open")
        plugin.pendingActivityResult = null
        if (allow) ShadowVpnService.setPrepareResult(null)
        plugin.javaClass.methods
            .first { it.name == callback && it.isAnnotationPresent(ActivityCallback::class.java) }
            .invoke(plugin, invoke, ActivityResult(if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null))
    }

    fun startService(intent: Intent) {
        val controller = service ?: Robolectric.buildService(VeylVpnService::class.java, intent).create().also { service = it }
        controller.get().onStartCommand(intent, 0, ++startId)
    }

    fun runningService(): VeylVpnService? = service?.get()

    fun channel(name: String) = Channel { message ->
        channels.getOrPut(name) { CopyOnWriteArrayList() } += message
        print("channel $name: $message")
    }

    /** Runs the main looper for the real time gone since the last run, and plays Android's part. */
    fun pump() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump))
        lastPump = now
        stopIfStopped()
        while (true) startService(shadowOf(app).nextStartedService ?: break)
        stopIfStopped()
        showNotification()
    }

    fun pumpUntil(timeoutMs: Long = 70_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "host: timed out" }
            pump()
            Thread.sleep(5)
        }
        pump()
    }

    fun pumpFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        pumpUntil { System.currentTimeMillis() >= end }
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    /** Leaves the tunnel idle and the service gone, as the next test expects. */
    fun close() {
        open.forEach { if (waitingOnConsent(it)) consent(false) }
        if (TunnelRuntime.status.state != ConnectionState.IDLE) await(call("tunnelStop"))
        pumpUntil { service == null || shadowOf(service!!.get()).isStoppedBySelf }
    }

    private fun waitingOnConsent(call: Call? = null) =
        plugin.pendingActivityResult?.first.let { it != null && (call == null || it === call.invoke) }

    private fun stopIfStopped() {
        val running = service ?: return
        if (shadowOf(running.get()).isStoppedBySelf) {
            service = null
            running.destroy()
        }
    }

    private fun showNotification() {
        val shown = notification()?.extras?.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
        if (shown == shownNotification) return
        shownNotification = shown
        print("notification: ${shown ?: "(none)"}")
    }

    private fun describe(answer: Invoke.Answer) = when (answer) {
        is Invoke.Answer.Resolved ->
            if (answer.data == null) "resolve" else "resolve " + JSONArray().put(answer.data).toString().removeSurrounding("[", "]")
        is Invoke.Answer.Rejected -> "reject ${answer.code ?: "error"}: ${answer.message}"
    }
}
