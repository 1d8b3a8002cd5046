package xyz.galverex.veyl.tunnel

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import xyz.galverex.veyl.tunnel.example.TauriHost

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private fun status(host: TauriHost) = (host.call("notificationPermission").answer.payload as JSONObject).getString("status")

    @Test
    fun pingResolvesPong() {
        assertEquals("pong", TauriHost().call("ping").answer.payload)
    }

    @Test
    fun notificationPermissionFollowsTheGrant() {
        val host = TauriHost()
        assertEquals("denied", status(host))
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", status(host))
    }

    @Test
    fun openNotificationSettingsStartsTheAppScreenOrRejects() {
        val host = TauriHost()
        assertNull(host.call("openNotificationSettings").answer.payload)
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(host.app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        shadowOf(host.app).checkActivities(true)
        assertEquals("SETTINGS_UNAVAILABLE", host.call("openNotificationSettings").answer.code)
    }

    @Test
    fun loadCancelsALeftoverNotificationWhenIdle() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        manager!!.notify(1, Notification())
        val host = TauriHost()
        assertNull(host.notification())
    }
}
