/*
 * Stand-in for the phone's TUN device: a Robolectric shadow of VpnService.Builder, named in
 * robolectric.properties. establish() hands back an open descriptor (a temporary file) instead of
 * Robolectric's null, the String overloads hand on to the InetAddress ones (the JVM has no
 * InetAddress.parseNumericAddress), and what the builder was given is kept in [last].
 */
package xyz.galverex.veyl.tunnel.device

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** What one established TUN was given. */
    class Tun(
        val addresses: List<String>,
        val routes: List<String>,
        val excludedRoutes: List<String>,
        val dnsServers: List<String>,
        val mtu: Int,
        val descriptor: ParcelFileDescriptor,
    )

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        val routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes")
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        last = Tun(
            ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses").map { it.toString() },
            routes.filter { it.type != RouteInfo.RTN_THROW }.map { it.destination.toString() },
            routes.filter { it.type == RouteInfo.RTN_THROW }.map { it.destination.toString() },
            config.dnsServers.orEmpty(),
            config.mtu,
            descriptor,
        )
        return descriptor
    }

    companion object {
        @Volatile
        @JvmStatic
        var last: Tun? = null
    }
}
