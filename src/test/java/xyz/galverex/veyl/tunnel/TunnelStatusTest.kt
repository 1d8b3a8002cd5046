package xyz.galverex.veyl.tunnel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelStatusTest {
    @Test
    fun jsonWritesWireStringsAndLeavesOutMissingKeys() {
        val connecting = TunnelStatus(ConnectionState.CONNECTING, TunnelSubstate.REQUESTING_PERMISSION, "p1").toJson()
        assertEquals("connecting", connecting.getString("state"))
        assertEquals("requesting_permission", connecting.getString("substate"))
        assertEquals("p1", connecting.getString("profileId"))
        assertFalse(connecting.has("node") || connecting.has("error"))
        assertTrue(connecting.getString("updatedAt").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))

        val failed = TunnelStatus(ConnectionState.FAILED, error = TunnelErrorInfo("E", "m", hint = "h")).toJson()
        assertEquals("failed", failed.getString("state"))
        assertEquals("h", failed.getJSONObject("error").getString("hint"))
        assertFalse(failed.getJSONObject("error").has("reason") || failed.has("substate") || failed.has("profileId"))
    }

    @Test
    fun stampsStrictlyIncreaseAcrossQuickTransitionsAndFresh() {
        val seen = ArrayList<String>()
        val machine = TunnelStateMachine { seen += it.updatedAt }
        machine.connecting(TunnelSubstate.STARTING_SERVICE, "p1")
        machine.connected("node-a")
        seen += machine.fresh().updatedAt
        machine.disconnecting()
        machine.idle()
        seen += machine.fresh().updatedAt
        seen.zipWithNext().forEach { (a, b) -> assertTrue("$a < $b", a < b) }
        assertEquals(ConnectionState.IDLE, machine.status.state)
    }
}
