package xyz.galverex.veyl.tunnel

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galverex.veyl.tunnel.example.TauriHost

@RunWith(RobolectricTestRunner::class)
class SecretsTest {
    private val host = TauriHost()

    @After
    fun close() = host.close()

    private fun get(account: String) = host.call("secretsGet", args("account" to account)).answer.payload

    @Test
    fun setGetAndDeleteKeepValuesPerAccountEncrypted() {
        assertEquals("ok", host.call("secretsSet", args("account" to "a", "value" to "alpha-secret")).answer.payload)
        assertEquals("ok", host.call("secretsSet", args("account" to "b", "value" to "beta-secret")).answer.payload)
        assertEquals("alpha-secret", get("a"))
        assertEquals("beta-secret", get("b"))
        assertNull(get("unknown"))

        val stored = host.app.getSharedPreferences("veyl.secrets", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("alpha") || stored.contains("beta"))

        assertEquals("ok", host.call("secretsDelete", args("account" to "a")).answer.payload)
        assertNull(get("a"))
        assertEquals("beta-secret", get("b"))
    }

    @Test
    fun argumentsOfTheWrongTypeAreRejected() {
        assertEquals("invalid_argument", host.call("secretsSet", args("account" to 7, "value" to "v")).answer.code)
    }

    @Test
    fun stageSavesTheAlwaysOnSlotThatOnlyItsProfileDeleteClears() {
        assertNull(host.call("tunnelStage", args("config" to "{}", "profileId" to "p1")).answer.payload)
        assertEquals(TunnelConfigStore.Restored("{}", "p1"), TunnelConfigStore.load(host.app))

        host.call("secretsDelete", args("account" to "p2"))
        assertEquals("p1", TunnelConfigStore.load(host.app)?.profileId)
        host.call("secretsDelete", args("account" to "p1"))
        assertNull(TunnelConfigStore.load(host.app))

        host.call("tunnelStage", args("config" to "", "profileId" to "p1"))
        assertNull(TunnelConfigStore.load(host.app))
    }
}
