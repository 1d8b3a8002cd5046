/*
 * The libbox platform for the VPN service: libbox asks it for the TUN, which the service builds.
 */
package xyz.galverex.veyl.tunnel

import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

class VeylPlatformInterface(private val service: VeylVpnService) : PlatformInterface {
    override fun openTun(options: TunOptions): Int = service.openTunFromLibbox(options)
}
