/*
 * Receives callbacks from libbox's CommandServer, and only a stop request has any effect: it is
 * posted to the main thread and runs TunnelRuntime.stopCallback. Reload requests are only logged,
 * debug messages go to logcat, the system proxy is always reported as unavailable and disabled,
 * and an SSH agent request throws UnsupportedOperationException.
 */
package xyz.galverex.veyl.tunnel

import android.util.Log

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

import xyz.galverex.veyl.tunnel.TunnelRuntime.TAG

internal class TunnelRuntimeHandler : CommandServerHandler {
    override fun serviceStop() {
        Log.i(TAG, "serviceStop requested by libbox")
        // 在主线程上回调停止请求。
        TunnelRuntime.mainHandler.post { TunnelRuntime.stopCallback?.invoke() }
    }

    override fun serviceReload() {
        Log.i(TAG, "serviceReload requested by libbox")
    }

    override fun getSystemProxyStatus(): SystemProxyStatus {
        // 不暴露系统代理状态。
        return SystemProxyStatus().apply {
            available = false
            enabled = false
        }
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // 无系统代理，静默忽略。
    }

    override fun writeDebugMessage(message: String) {
        Log.d(TAG, "libbox: $message")
    }

    override fun triggerNativeCrash() {
        // 不实现。
    }

    override fun connectSSHAgent(): Int = throw UnsupportedOperationException("SSH agent 尚未实现")
}
