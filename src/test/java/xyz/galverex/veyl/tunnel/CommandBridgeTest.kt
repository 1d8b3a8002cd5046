package xyz.galverex.veyl.tunnel

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galverex.veyl.tunnel.example.TauriHost

@RunWith(RobolectricTestRunner::class)
class CommandBridgeTest {
    private val host = TauriHost(consentGiven = true)
    private val listeners = ArrayList<ServerSocket>()

    @After
    fun close() {
        host.close()
        listeners.forEach { it.close() }
    }

    private fun listen() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { listeners += it }

    private fun closedPort() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun start(vararg nodes: Pair<String, Int>) {
        val start = host.call("tunnelStart", args("config" to config(*nodes), "profileId" to "p1", "speedChannel" to "speed", "statusChannel" to "status"))
        assertEquals("ok", start.answer.payload)
    }

    private fun speedTest(vararg tags: String) =
        (host.call("speedTest", args("tags" to JSONArray(tags))).answer.payload as JSONObject).getJSONArray("results")

    private fun snapshot(profileId: String) = host.call("speedSnapshot", args("profileId" to profileId)).answer.payload as JSONObject?

    private fun tags(results: JSONArray) = List(results.length()) { results.getJSONObject(it).getString("tag") }

    @Test
    fun speedTestTimesEachNodeSavesAndSendsTheResults() {
        start("up" to listen().localPort, "down" to closedPort())
        val results = speedTest("down", "up")
        assertEquals(listOf("down", "up"), tags(results))
        assertEquals("unreachable", results.getJSONObject(0).getString("state"))
        assertEquals("ok", results.getJSONObject(1).getString("state"))
        assertTrue(results.getJSONObject(1).getInt("delayMs") >= 1)

        val saved = JSONObject(File(host.app.filesDir, "veyl/speeds.json").readText())
        assertEquals("p1", saved.getString("profile_id"))
        assertEquals(listOf("down", "up"), tags(saved.getJSONArray("results")))
        host.pumpUntil { host.channels["speed"] != null }
        assertEquals(listOf("down", "up"), tags(host.channels["speed"]!!.single().getJSONArray("results")))
    }

    @Test
    fun snapshotAnswersFromCacheForItsProfileOnly() {
        start("up" to listen().localPort)
        speedTest("up")
        val cached = snapshot("p1")!!
        assertEquals(true, cached.getBoolean("fromCache"))
        assertEquals(listOf("up"), tags(cached.getJSONArray("results")))
        assertNull(snapshot("p2"))
        assertNull(snapshot(" "))
    }

    @Test
    fun commandsWithoutATunnelAreNotReady() {
        assertEquals("not_ready", host.call("speedTest", args("tags" to JSONArray().put("up"))).answer.code)
        val select = host.call("selectOutbound", args("group" to "proxy", "outbound" to "up")).answer.payload as JSONObject
        assertEquals("not_ready", select.getString("error"))
    }

    @Test
    fun selectOutboundPicksOnlyMembersOfTheGroup() {
        start("a" to closedPort(), "b" to closedPort())
        fun select(group: String, outbound: String) =
            (host.call("selectOutbound", args("group" to group, "outbound" to outbound)).answer.payload as JSONObject).toString()
        assertEquals("""{"ok":true}""", select("proxy", "b"))
        assertEquals("""{"ok":false,"error":"not_found"}""", select("proxy", "stranger"))
        assertEquals("""{"ok":false,"error":"not_found"}""", select("nogroup", "a"))
        assertEquals("""{"ok":false,"error":"invalid_argument"}""", select(" ", "a"))
    }

    @Test
    fun laterResultsReplaceSavedTagsInPlaceAndNewTagsFollow() {
        val b = listen()
        start("a" to listen().localPort, "b" to b.localPort, "c" to listen().localPort)
        speedTest("a", "b")
        b.close()
        speedTest("b", "c")
        val results = snapshot("p1")!!.getJSONArray("results")
        assertEquals(listOf("a", "b", "c"), tags(results))
        assertEquals(listOf("ok", "unreachable", "ok"), List(3) { results.getJSONObject(it).getString("state") })
    }

    @Test
    fun aCorruptSnapshotReadsAsAbsent() {
        File(host.app.filesDir, "veyl").mkdirs()
        File(host.app.filesDir, "veyl/speeds.json").writeText("{not json")
        assertNull(snapshot("p1"))
    }
}
