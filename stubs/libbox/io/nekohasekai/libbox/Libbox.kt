/*
 * Stand-in for libbox (sing-box's Android library, not served by any registry we reach): only the
 * members the plug-in calls or implements. It reads the sing-box JSON it is given for real: the
 * outbounds, selector groups and the tun inbound; it opens the TUN through the platform, and its
 * command clients URL-test outbounds with a real TCP connect and select group members. It carries
 * no traffic.
 */
package io.nekohasekai.libbox

object Libbox {
    /** The stand-in keeps no files, logs or crash reports, so it uses none of the options. */
    @JvmStatic
    fun setup(options: SetupOptions) {}

    @JvmStatic
    fun version(): String = "stand-in-1.0"

    @JvmStatic
    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions): CommandClient =
        CommandClient(handler, options)
}

class SetupOptions {
    fun setBasePath(value: String) {}
    fun setWorkingPath(value: String) {}
    fun setTempPath(value: String) {}
    fun setLogMaxLines(value: Int) {}
    fun setDebug(value: Boolean) {}
    fun setCrashReportSource(value: String) {}
    fun setAppVersion(value: String) {}
    fun setAppMarketingVersion(value: String) {}
    fun setOomKillerEnabled(value: Boolean) {}
    fun setPowerReportEnabled(value: Boolean) {}
    fun setFixAndroidStack(value: Boolean) {}
}

/** Per-start overrides; the plug-in sets none. */
class OverrideOptions

interface PlatformInterface {
    /** Builds the TUN for [options] and returns its descriptor, or 0 on failure. */
    fun openTun(options: TunOptions): Int
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String)
    fun triggerNativeCrash()
    fun connectSSHAgent(): Int
}

class SystemProxyStatus {
    var available = false
    var enabled = false
}
