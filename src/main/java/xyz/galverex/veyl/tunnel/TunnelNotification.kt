/*
 * The VPN service's ongoing foreground notification: its channel, and a notification whose text
 * says the tunnel's state.
 */
package xyz.galverex.veyl.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object TunnelNotification {
    private const val CHANNEL_ID = "veyl-tunnel"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN 隧道", NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun build(context: Context, status: TunnelStatus): Notification {
        val text = when (status.state) {
            ConnectionState.CONNECTING -> "正在连接…"
            ConnectionState.CONNECTED -> status.node?.let { "已连接：$it" } ?: "已连接"
            ConnectionState.DISCONNECTING -> "正在断开…"
            ConnectionState.FAILED -> "连接失败：${status.error?.message ?: "未知错误"}"
            ConnectionState.IDLE -> "未连接"
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Veyl")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
