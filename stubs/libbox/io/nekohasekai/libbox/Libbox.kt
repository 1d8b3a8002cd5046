/*
 * Stand-in for libbox (sing-box's Android library, not served by any registry we reach): only the
 * members the plug-in calls or implements. It reads the sing-box JSON it is given for real: the
 * outbounds, selector groups and the tun inbound; it opens the TUN through the platform, and its
 * command clients URL-test outbounds with a real TCP connect and select group members. It carries
 * no traffic.
 */
package io.nekohasekai.libbox

object Libbox {
    /** The options of the last setup call. */
    @Volatile
    var setupOptions: SetupOptions? = null
        private set

    @JvmStatic
    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    @JvmStatic
    fun version(): String = "stand-in-1.0"

    @JvmStatic
    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions): CommandClient =
        CommandClient(handler, options)
}

class SetupOptions {
    private val values = HashMap<String, Any>()

    fun setBasePath(value: String) { values["basePath"] = value }
    fun setWorkingPath(value: String) { values["workingPath"] = value }
    fun setTempPath(value: String) { values["tempPath"] = value }
    fun setLogMaxLines(value: Int) { values["logMaxLines"] = value }
    fun setDebug(value: Boolean) { values["debug"] = value }
    fun setCrashReportSource(value: String) { values["crashReportSource"] = value }
    fun setAppVersion(value: String) { values["appVersion"] = value }
    fun setAppMarketingVersion(value: String) { values["appMarketingVersion"] = value }
    fun setOomKillerEnabled(value: Boolean) { values["oomKillerEnabled"] = value }
    fun setPowerReportEnabled(value: Boolean) { values["powerReportEnabled"] = value }
    fun setFixAndroidStack(value: Boolean) { values["fixAndroidStack"] = value }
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
