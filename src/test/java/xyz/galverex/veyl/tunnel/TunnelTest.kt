package xyz.galverex.veyl.tunnel

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.galverex.veyl.tunnel.device.ShadowTunBuilder
import xyz.galverex.veyl.tunnel.example.TauriHost

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private var host = TauriHost(consentGiven = true)

    @After
    fun close() = host.close()

    private fun start(config: String = config("a" to 1)) =
        host.call("tunnelStart", args("config" to config, "profileId" to "p1", "speedChannel" to "speed", "statusChannel" to "status"))

    private fun status() = host.call("tunnelStatus").answer.payload as JSONObject

    private fun state() = status().getString("state")

    private fun sent() = host.channels["status"].orEmpty().map {
        it.getString("state") + (it.optString("substate").takeIf(String::isNotEmpty)?.let { s -> "/$s" } ?: "")
    }

    private fun text() = host.notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun startWithConsentGivenConnectsThroughTheTun() {
        assertEquals("ok", start().answer.payload)
        assertEquals(listOf("idle", "connecting/starting_service", "connected"), sent().distinct())
        val tun = ShadowTunBuilder.last!!
        // The JVM writes IPv6 addresses uncompressed.
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("192.168.0.0/16"), tun.excludedRoutes)
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        assertEquals(1500, tun.mtu)
        assertEquals("connected", state())
        assertEquals("p1", status().getString("profileId"))
        assertEquals("已连接", text())
    }

    @Test
    fun givenRoutesReplaceTheDefaultRoutes() {
        start(config("a" to 1, tun = JSONObject().put("route_address", JSONArray().put("10.1.0.0/16"))))
        assertEquals(listOf("10.1.0.0/16", "0:0:0:0:0:0:0:0/0"), ShadowTunBuilder.last!!.routes)
    }

    @Test
    fun stopGoesIdleClosesTheTunAndRemovesTheNotification() {
        start()
        val tun = ShadowTunBuilder.last!!.descriptor
        assertEquals("ok", host.call("tunnelStop").answer.payload)
        assertEquals("idle", state())
        assertFalse(tun.fileDescriptor.valid())
        host.pumpUntil { host.runningService() == null }
        assertNull(host.notification())
    }

    @Test
    fun consentDeniedRejectsAndAllowedConnects() {
        host = TauriHost(consentGiven = false)
        val denied = start()
        assertNull(denied.answer)
        assertEquals("connecting/requesting_permission", sent().last())
        host.consent(false)
        assertEquals("VPN_PERMISSION_DENIED", host.await(denied).code)
        assertEquals("idle", state())

        val allowed = start()
        host.consent(true)
        assertEquals("ok", host.await(allowed).payload)
    }

    @Test
    fun consentLeftOpenTimesOut() {
        host = TauriHost(consentGiven = false)
        start()
        shadowOf(Looper.getMainLooper()).idleFor(55, TimeUnit.SECONDS)
        assertEquals("TUNNEL_START_TIMEOUT", status().getJSONObject("error").getString("code"))
        host.consent(false)
    }

    @Test
    fun secondStartWhileConnectedIsInvalid() {
        start()
        assertEquals("invalid_state", start().answer.code)
    }

    @Test
    fun configThatIsNotJsonFailsAndALaterStartConnects() {
        val failed = start("not json")
        assertEquals("TUNNEL_START_FAILED", failed.answer.code)
        assertTrue((failed.answer as app.tauri.plugin.Invoke.Answer.Rejected).message!!.contains("JSONObject"))
        host.pumpUntil { host.runningService() == null }
        assertEquals("ok", start().answer.payload)
    }

    @Test
    fun alwaysOnStartRestoresTheStagedConfigOrStops() {
        val alwaysOn = Intent(VpnService.SERVICE_INTERFACE).setClass(host.app, VeylVpnService::class.java)
        host.startService(alwaysOn)
        host.pumpUntil { host.runningService() == null }
        assertEquals("idle", state())

        host.call("tunnelStage", args("config" to config("a" to 1), "profileId" to "p1"))
        host.startService(alwaysOn)
        host.pumpUntil { TunnelRuntime.status.state == ConnectionState.CONNECTED }
        assertEquals("p1", status().getString("profileId"))
    }

    @Test
    fun revokeFailsWithVpnRevokedAndFinishesTheService() {
        start()
        host.runningService()!!.onRevoke()
        host.pumpUntil { host.runningService() == null }
        assertEquals("VPN_REVOKED", status().getJSONObject("error").getString("code"))
    }

    @Test
    fun engineStopRequestEndsIdle() {
        start()
        TunnelRuntimeHandler().serviceStop()
        host.pumpUntil { host.runningService() == null }
        assertEquals("idle", state())
    }

    @Test
    fun runtimeIgnoresStaleAbortsAndLateGrants() {
        val timeout = TunnelErrorInfo("TUNNEL_START_TIMEOUT", "late")
        TunnelRuntime.abortWithError(timeout, expected = ConnectionState.CONNECTING)
        TunnelRuntime.permissionGranted()
        assertFalse(TunnelRuntime.consumeStartApproved())
        assertEquals("idle", state())

        start()
        TunnelRuntime.abortWithError(timeout, expected = ConnectionState.CONNECTING)
        TunnelRuntime.permissionAborted("late")
        assertEquals("connected", state())

        TunnelRuntime.abortWithError(TunnelErrorInfo("X", "first"))
        TunnelRuntime.abortWithError(TunnelErrorInfo("Y", "second"))
        assertEquals("X", status().getJSONObject("error").getString("code"))
    }

    /** A libbox platform whose openTun attaches [tun], signals [reached] and then waits for [go]. */
    private fun stallingPlatform(go: CountDownLatch, reached: CountDownLatch = CountDownLatch(1), tun: ParcelFileDescriptor? = null, fails: Boolean = false) =
        object : PlatformInterface {
            override fun openTun(options: TunOptions): Int {
                tun?.let(TunnelRuntime::attachTun)
                reached.countDown()
                go.await()
                if (fails) error("late failure")
                return 7
            }
        }

    @Test
    fun aStartThatTimedOutAndReturnsLateLeavesTheRetryAlone() {
        for (lateFailure in listOf(false, true)) {
            val late = CountDownLatch(1)
            val stalled = thread { runCatching { TunnelRuntime.start(host.app, stallingPlatform(late, fails = lateFailure), config("a" to 1), "old") {} } }
            host.pumpUntil { TunnelRuntime.status.substate == TunnelSubstate.STARTING_SERVICE }
            shadowOf(Looper.getMainLooper()).idleFor(55, TimeUnit.SECONDS)
            assertEquals(ConnectionState.FAILED, TunnelRuntime.status.state)

            val go = CountDownLatch(1)
            val reached = CountDownLatch(1)
            val tun = ParcelFileDescriptor.open(File(host.app.filesDir, "tun").apply { createNewFile() }, ParcelFileDescriptor.MODE_READ_ONLY)
            var retried = false
            val retry = thread { retried = TunnelRuntime.start(host.app, stallingPlatform(go, reached, tun), config("a" to 1), "new") {} }
            reached.await()
            late.countDown()
            stalled.join()
            assertEquals(ConnectionState.CONNECTING, TunnelRuntime.status.state)
            assertTrue(tun.fileDescriptor.valid())

            go.countDown()
            retry.join()
            assertTrue(retried)
            assertEquals(ConnectionState.CONNECTED, TunnelRuntime.status.state)
            assertEquals("new", TunnelRuntime.status.profileId)
            assertTrue(tun.fileDescriptor.valid())
            TunnelRuntime.stop()
        }
    }
}
