/*
 * Log lines of the VPN service for why it gave up on a TUN.
 */
package xyz.galverex.veyl.tunnel

import android.util.Log

object TunnelLog {
    fun log(message: String) {
        Log.w("VeylVpnService", message)
    }
}
