package xyz.galverex.veyl.tunnel

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @Test
    fun runsAsThePluginPackageWithTheVpnServiceDeclared() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("xyz.galverex.veyl.tunnel", context.packageName)
        val found = context.packageManager.queryIntentServices(
            Intent("android.net.VpnService").setPackage(context.packageName), 0,
        ).single().serviceInfo
        assertEquals(VeylVpnService::class.java.name, found.name)
        assertEquals("android.permission.BIND_VPN_SERVICE", found.permission)
    }
}
