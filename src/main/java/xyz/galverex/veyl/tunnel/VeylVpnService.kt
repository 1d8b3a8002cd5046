/*
 * Runs the app's VPN service. It accepts explicit start and stop intents and system always-on
 * launches, hands the tunnel config to TunnelRuntime on a worker thread, and builds the TUN
 * interface when libbox calls openTunFromLibbox. Lifecycle decisions run on the main looper
 * through mainHandler, while blocking runtime calls run on short-lived threads that post their
 * results back. Watchdogs limit start to 55 s and stop to 8 s. A marker file records an active
 * tunnel, and restoreToken and stopInProgress settle races between start, restore and stop
 * requests.
 */
package xyz.galverex.veyl.tunnel

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

class VeylVpnService : VpnService() {
  private lateinit var platform: VeylPlatformInterface
  private lateinit var startWatchdog: Runnable
  private lateinit var stopWatchdog: Runnable
  private lateinit var orphanCleanup: Runnable
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Only requestStop and onRevoke set this, and nothing in this class resets it, so once a stop
   * begins this instance refuses every later start and restore.
   */
  private val stopInProgress = AtomicBoolean(false)

  /**
   * Mirrors whether startForeground has run. It keeps startForeground from being called twice and
   * lets updateNotification skip posting before the service is in the foreground.
   */
  private var foregroundStarted = false
  private var worker: Thread? = null
  /**
   * True only while an always-on restore owns the start. A failure then leaves the service running
   * with the failed notification instead of calling finishService.
   */
  private var keepServiceOnFailure = false
  private var startCommandReceived = false
  /**
   * Generation counter. Each restore increments it and captures the value, and startTunnel and
   * requestStop also bump it. A restore whose background config load finishes after either of
   * these sees a mismatch and gives up.
   */
  private var restoreToken: Long = 0

  /**
   * The marker is written before the worker starts, so if the process dies mid-start the marker
   * remains for handleUnconfiguredStart and cleanupOrphanedService to find. Removing and
   * re-posting the watchdog means only the latest launch's 55 s window counts.
   */
  private fun launchWorker(config: String, profileId: String?) {
    // 拿到配置后记录活动标记。
    markActive()
    mainHandler.removeCallbacks(startWatchdog)
    mainHandler.postDelayed(startWatchdog, START_TIMEOUT_MS)
    worker = Thread({ startRuntime(config, profileId) }, "veyl-tunnel-start").also { it.start() }
  }

  override fun onCreate() {
    super.onCreate()
    platform = VeylPlatformInterface(this)
    TunnelNotification.ensureChannel(this)
    // The watchdog posts again instead of checking directly, so the check runs behind messages
    // already queued, such as the notification update posted by a successful startRuntime.
    startWatchdog = Runnable { mainHandler.post { postStartTimeoutCheck() } }
    stopWatchdog = Runnable { abortStopTimeout() }
    // onStartCommand 及时到达时会取消此清理。
    orphanCleanup = Runnable { cleanupOrphanedService() }
    // If onStartCommand never arrives within 1.8 s, cleanupOrphanedService decides whether this
    // instance is a leftover to tear down.
    mainHandler.postDelayed(orphanCleanup, START_COMMAND_GRACE_MS)
    logNotificationPermission()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startCommandReceived = true
    mainHandler.removeCallbacks(orphanCleanup)
    when (intent?.action) {
      ACTION_START -> startTunnel(intent)
      ACTION_STOP -> requestStop()
      // 系统 always-on 拉起时 action 为 VpnService 或为空，从持久化配置恢复。
      "android.net.VpnService", null -> restoreTunnel(intent)
      else -> handleUnconfiguredStart(intent)
    }
    // START_NOT_STICKY stops the system from recreating the service with a null intent after the
    // process is killed. Recovery goes through always-on launches instead.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Every pending timer is cancelled first so none fires against a destroyed service. The config
    // snapshot is deleted only when TunnelRuntime.shutdown() returns true.
    mainHandler.removeCallbacks(startWatchdog)
    mainHandler.removeCallbacks(stopWatchdog)
    mainHandler.removeCallbacks(orphanCleanup)
    cleanupForeground()
    clearActiveMarker()
    if (TunnelRuntime.shutdown()) {
      TunnelRuntime.deleteConfigSnapshot(this)
    }
    super.onDestroy()
  }

  override fun onRevoke() {
    Log.i(TAG, "VPN revoked by system")
    // Sets the flag directly instead of calling requestStop, so no stop watchdog or stop thread is
    // started. The error state is written off the main thread and finishService runs afterwards.
    stopInProgress.set(true)
    Thread {
      TunnelRuntime.abortWithError(TunnelErrorInfo(
        code = "VPN_REVOKED",
        message = "系统或用户撤销了 VPN",
        hint = "重新连接；反复出现时检查系统 VPN 设置。"
      ))
      mainHandler.post {
        finishService()
      }
    }.start()
  }

  /**
   * Returns the raw descriptor of the new TUN, or 0 on every failure: consent missing (prepare
   * returns an intent), stop already requested, or establish() returning null.
   */
  fun openTunFromLibbox(options: TunOptions): Int {
    val vpnIntent = prepare(this)
    if (vpnIntent != null) {
      TunnelLog.log("VPN 权限未授予或已被撤销")
      return 0
    }

    val builder = Builder()
      .setSession("veyl-cli")
      .setMtu(options.getMTU())

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false)
    }

    val inet4 = options.getInet4Address()
    while (inet4.hasNext()) {
      val addr = inet4.next()
      builder.addAddress(addr.address(), addr.prefix())
    }

    val inet6 = options.getInet6Address()
    while (inet6.hasNext()) {
      val addr = inet6.next()
      builder.addAddress(addr.address(), addr.prefix())
    }

    // When auto-route is off, only the addresses and the self-exclusion below apply: no DNS
    // servers, routes or per-app lists.
    if (options.getAutoRoute()) {
      if (options.getDNSMode().getValue() != "disabled") {
        val dns = options.getDNSServerAddress()
        while (dns.hasNext()) {
          builder.addDnsServer(dns.next())
        }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        var hasDefaultRouteV4 = false
        val routes4 = options.getInet4RouteAddress()
        while (routes4.hasNext()) {
          builder.addRoute(routes4.next().toIpPrefix())
          hasDefaultRouteV4 = true
        }
        // 未给出路由但有地址时，补一条默认路由。
        if (!hasDefaultRouteV4 && options.getInet4Address().hasNext()) {
          builder.addRoute("0.0.0.0", 0)
        }
        var hasDefaultRouteV6 = false
        val routes6 = options.getInet6RouteAddress()
        while (routes6.hasNext()) {
          builder.addRoute(routes6.next().toIpPrefix())
          hasDefaultRouteV6 = true
        }
        if (!hasDefaultRouteV6 && options.getInet6Address().hasNext()) {
          builder.addRoute("::", 0)
        }
        // Route exclusions are applied only on API 33 and later. The branch below has no
        // equivalent.
        val excludeRoutes4 = options.getInet4RouteExcludeAddress()
        while (excludeRoutes4.hasNext()) {
          builder.excludeRoute(excludeRoutes4.next().toIpPrefix())
        }
        val excludeRoutes6 = options.getInet6RouteExcludeAddress()
        while (excludeRoutes6.hasNext()) {
          builder.excludeRoute(excludeRoutes6.next().toIpPrefix())
        }
      } else {
        // Android 13 以下没有 IpPrefix 路由接口，按地址和前缀长度添加路由。
        val routes4 = options.getInet4RouteRange()
        while (routes4.hasNext()) {
          val route = routes4.next()
          builder.addRoute(route.address(), route.prefix())
        }
        val routes6 = options.getInet6RouteRange()
        while (routes6.hasNext()) {
          val route = routes6.next()
          builder.addRoute(route.address(), route.prefix())
        }
      }

      val include = options.getIncludePackage()
      while (include.hasNext()) {
        // A package that cannot be added, for example one that is not installed, is logged and
        // skipped so one bad entry does not abort the tunnel.
        try {
          builder.addAllowedApplication(include.next())
        } catch (e: Throwable) {
          Log.w(TAG, "addAllowedApplication failed: ${e.message}")
        }
      }
      val exclude = options.getExcludePackage()
      while (exclude.hasNext()) {
        try {
          builder.addDisallowedApplication(exclude.next())
        } catch (e: Throwable) {
          Log.w(TAG, "addDisallowedApplication failed: ${e.message}")
        }
      }
    }

    // 自排除本 App。
    try {
      // Keeps the app's own traffic out of the tunnel. VpnService.Builder rejects mixing allowed
      // and disallowed apps, so when an include list was applied this call throws and is only
      // logged.
      builder.addDisallowedApplication(packageName)
      Log.i(TAG, "addDisallowedApplication($packageName) ok")
    } catch (e: Throwable) {
      Log.w(TAG, "addDisallowedApplication($packageName) failed: ${e.message}")
    }

    // Checked as late as possible so a stop that arrived while the builder was configured does not
    // create an interface.
    if (TunnelRuntime.isStopRequested()) {
      TunnelLog.log("veyl-tunnel: 已请求停止，取消建立 TUN")
      return 0
    }

    val pfd = builder.establish()
    if (pfd == null) {
      TunnelLog.log("establish() 返回 null：VPN 权限被撤销？")
      return 0
    }

    // The descriptor is handed to TunnelRuntime, and its integer value is what libbox receives.
    TunnelRuntime.attachTun(pfd)
    Log.i(TAG, "TUN established: fd=${pfd.fd} mtu=${options.getMTU()}")
    return pfd.fd
  }

  companion object {
    private const val TAG = "VeylVpnService"
    const val ACTION_START = "xyz.galverex.veyl.tunnel.action.START"
    const val ACTION_STOP = "xyz.galverex.veyl.tunnel.action.STOP"
    const val EXTRA_CONFIG = "xyz.galverex.veyl.tunnel.extra.CONFIG"
    const val EXTRA_PROFILE_ID = "xyz.galverex.veyl.tunnel.extra.PROFILE_ID"
    private const val START_TIMEOUT_MS = 55_000L
    private const val STOP_TIMEOUT_MS = 8_000L
    private const val START_COMMAND_GRACE_MS = 1_800L
    private const val MARKER_DIR = "veyl"
    private const val MARKER_FILE = "tunnel-active"

    /**
     * Extras are added only when non-null. An intent without a config makes startTunnel fail with
     * TUNNEL_START_FAILED.
     */
    fun startIntent(context: Context, config: String? = null, profileId: String? = null): Intent =
      Intent(context, VeylVpnService::class.java)
        .setAction(ACTION_START)
        .apply {
          if (config != null) putExtra(EXTRA_CONFIG, config)
          if (profileId != null) putExtra(EXTRA_PROFILE_ID, profileId)
        }

    fun stopIntent(context: Context): Intent =
      Intent(context, VeylVpnService::class.java).setAction(ACTION_STOP)
  }

  /**
   * Leaves a running, starting or stopping tunnel alone. Otherwise it labels the launch, checking
   * the marker first and then the always-on setting, logs it and stops the service.
   */
  private fun handleUnconfiguredStart(intent: Intent?) {
    // 没有配置载荷的启动：记录来源后收尾。
    val current = TunnelRuntime.status.state
    if (current == ConnectionState.CONNECTING ||
        current == ConnectionState.CONNECTED ||
        current == ConnectionState.DISCONNECTING) {
      Log.i(TAG, "ignore start without config while state=$current")
      return
    }
    // A failed settings read yields null, which falls through to the stray label.
    val alwaysOnApp = runCatching {
      Settings.Secure.getString(contentResolver, "always_on_vpn_app")
    }.getOrNull()
    val source = when {
      activeMarkerFile().isFile ->
        "process-restart（活动标记还在，配置随进程丢失）"
      alwaysOnApp == packageName ->
        "always-on（系统按 always-on 设置拉起，未携带配置）"
      else ->
        "stray（普通空 Intent，未配置 always-on）"
    }
    Log.i(TAG, "ignore start without config: source=$source action=${intent?.action}")
    clearActiveMarker()
    cleanupForeground()
    stopSelf()
  }

  /**
   * The config is loaded off the main thread. The posted block re-checks token, worker and state
   * because a start or stop may have happened during the load.
   */
  private fun restoreTunnel(intent: Intent?) {
    if (stopInProgress.get()) {
      Log.i(TAG, "ignore always-on start while stopping")
      return
    }
    val current = TunnelRuntime.status.state
    if (current == ConnectionState.CONNECTING ||
        current == ConnectionState.CONNECTED ||
        current == ConnectionState.DISCONNECTING) {
      Log.i(TAG, "ignore always-on start while state=$current")
      return
    }
    keepServiceOnFailure = true
    // For example, this restore captures 3, an ACTION_START then raises the counter to 4, and the
    // posted block sees 3 != 4 and returns.
    val token = ++restoreToken
    Thread({
      val restored = TunnelConfigStore.load(this)
      mainHandler.post {
        if (token != restoreToken) {
          Log.i(TAG, "always-on restore superseded before apply")
          return@post
        }
        if (restored == null) {
          // Used only in the log line. Cleanup is the same either way.
          val markerMissing = !activeMarkerFile().isFile
          Log.i(
            TAG,
            "always-on start without persisted config; action=${intent?.action} marker=${!markerMissing}; cleaning up"
          )
          keepServiceOnFailure = false
          clearActiveMarker()
          cleanupForeground()
          stopSelf()
          return@post
        }
        val currentState = TunnelRuntime.status.state
        if ((worker?.isAlive == true) ||
          currentState == ConnectionState.CONNECTING ||
          currentState == ConnectionState.CONNECTED ||
          currentState == ConnectionState.DISCONNECTING
        ) {
          Log.i(TAG, "always-on restore superseded by running start")
          return@post
        }
        if (token != restoreToken || stopInProgress.get()) {
          Log.i(TAG, "always-on restore superseded before launch")
          return@post
        }
        // The restore launches the worker itself, so it must go foreground here rather than in
        // startTunnel.
        if (!foregroundStarted) startForegroundCompat()
        Log.i(TAG, "always-on restore starting with persisted config")
        launchWorker(restored.config, restored.profileId)
      }
    }, "veyl-tunnel-restore").start()
  }

  /**
   * An explicit start ends restore ownership and invalidates pending restores. It goes foreground
   * before any early return, so every ACTION_START is followed by startForeground.
   */
  private fun startTunnel(intent: Intent?) {
    keepServiceOnFailure = false
    restoreToken += 1
    if (!foregroundStarted) {
      startForegroundCompat()
    }

    if (worker?.isAlive == true) {
      Log.i(TAG, "start already in progress")
      return
    }

    if (stopInProgress.get()) {
      Log.i(TAG, "ignore start while stopping")
      return
    }

    val preState = TunnelRuntime.status.state
    when (preState) {
      // CONNECTING 时只有已放行的 start 才继续。
      ConnectionState.CONNECTING -> {
        // While CONNECTING, the start proceeds only when consumeStartApproved() returns true.
        // Otherwise it is treated as a duplicate.
        if (!TunnelRuntime.consumeStartApproved()) {
          Log.i(TAG, "ignore start while state=$preState (not approved)")
          return
        }
      }
      ConnectionState.CONNECTED, ConnectionState.DISCONNECTING -> {
        Log.i(TAG, "ignore start while state=$preState")
        return
      }
      else -> Unit
    }

    val config = intent?.getStringExtra(EXTRA_CONFIG)
    if (config == null) {
      failWith(
        TunnelErrorInfo(
          code = "TUNNEL_START_FAILED",
          message = "缺少启动配置",
          hint = "重新连接；反复出现时重启 App。"
        )
      )
      return
    }
    launchWorker(config, intent?.getStringExtra(EXTRA_PROFILE_ID))
  }

  /**
   * Runs on the worker and passes requestStop as a callback to the runtime. A false result leaves
   * the watchdog armed, so postStartTimeoutCheck later sees FAILED and finishes. An exception
   * cancels the watchdog and reports through failWith, expecting CONNECTING.
   */
  private fun startRuntime(config: String, profileId: String?) {
    try {
      val ok = TunnelRuntime.start(
        this,
        platform,
        config,
        profileId,
        { requestStop() },
      )
      if (ok) {
        mainHandler.removeCallbacks(startWatchdog)
        mainHandler.post { updateNotification() }
      }
    } catch (throwable: Throwable) {
      mainHandler.removeCallbacks(startWatchdog)
      val msg = throwable.message ?: throwable.javaClass.simpleName
      mainHandler.post { reportStartFailure(msg) }
    }
  }

  private fun requestStop() {
    // The compare-and-set lets only the first caller proceed, so stops from a callback, the user
    // and the runtime collapse into one.
    if (!stopInProgress.compareAndSet(false, true)) return

    // 停止请求是比 always-on 恢复更新的生命周期意图，先废弃尚未提交的历史恢复。
    restoreToken += 1
    TunnelRuntime.beginStop()
    mainHandler.removeCallbacks(startWatchdog)
    // Arms the 8 s stop watchdog, which stopRuntime cancels once TunnelRuntime.stop() returns.
    mainHandler.postDelayed(stopWatchdog, STOP_TIMEOUT_MS)
    updateNotification()

    Thread(::stopRuntime, "veyl-tunnel-stop").start()
  }

  private fun stopRuntime() {
    TunnelRuntime.stop()
    mainHandler.removeCallbacks(stopWatchdog)
    // finishService is posted so foreground removal and stopSelf happen on the main thread.
    mainHandler.post(::finishService)
  }

  private fun finishService() {
    // 先撤前台，再 stopSelf。
    cleanupForeground()
    clearActiveMarker()
    stopSelf()
  }

  /**
   * Runs 55 s after a launch. A state still at CONNECTING becomes a timeout failure. FAILED only
   * needs the notification refreshed and the service finished, unless a restore owns it. Every
   * other state means the start already resolved.
   */
  private fun postStartTimeoutCheck() {
    when (TunnelRuntime.status.state) {
      ConnectionState.CONNECTING -> failWith(
        TunnelErrorInfo(
          code = "TUNNEL_START_TIMEOUT",
          message = "启动超时（55 秒）",
          hint = "重试；弱网下稍后再试。"
        ),
        ConnectionState.CONNECTING
      )
      ConnectionState.FAILED -> {
        updateNotification()
        if (!keepServiceOnFailure) {
          finishService()
        }
      }
      else -> Unit
    }
  }

  private fun reportStartFailure(message: String) {
    failWith(
      TunnelErrorInfo(
        code = "TUNNEL_START_FAILED",
        message = message,
        hint = "重试；反复失败时重启 App。"
      ),
      ConnectionState.CONNECTING
    )
  }

  /**
   * expected is passed to abortWithError along with the error, and defaults to null for failures
   * not tied to one state.
   */
  private fun failWith(info: TunnelErrorInfo, expected: ConnectionState? = null) {
    Log.e(TAG, "tunnel failed: ${info.code} ${info.message}")
    // 状态转移在后台线程执行，主线程只负责后续通知和生命周期收口。
    Thread({
      TunnelRuntime.abortWithError(info, expected)
      mainHandler.post {
        updateNotification()
        if (keepServiceOnFailure) {
          Log.w(TAG, "always-on restore failed; service kept for visibility")
        } else {
          finishService()
        }
      }
    }, "veyl-tunnel-fail").start()
  }

  private fun abortStopTimeout() {
    // Returns without action if the stop already completed or the state left DISCONNECTING within
    // 8 s.
    if (!stopInProgress.get() || TunnelRuntime.status.state != ConnectionState.DISCONNECTING) {
      return
    }
    Thread {
      TunnelRuntime.abortWithError(
        TunnelErrorInfo(
          code = "TUNNEL_STOP_TIMEOUT",
          message = "停止超时（8 秒），已强制收尾",
          hint = "重新检查连接状态。"
        ),
        ConnectionState.DISCONNECTING
      )
      mainHandler.post {
        finishService()
      }
    }.start()
  }

  /**
   * Notification id 1 is shared with updateNotification and the cancel(1) in cleanupForeground, so
   * updates replace this notification.
   */
  private fun startForegroundCompat() {
    val notification = TunnelNotification.build(this, TunnelRuntime.status)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    } else {
      startForeground(1, notification)
    }
    foregroundStarted = true
  }


  /**
   * Only logs the result. The service runs whether or not notifications are allowed.
   */
  private fun logNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
    Log.i(TAG, "POST_NOTIFICATIONS granted=$granted")
  }

  /**
   * Failures are swallowed because a stale notification must not interrupt tunnel lifecycle
   * handling.
   */
  private fun updateNotification() {
    if (!foregroundStarted) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    try {
      nm.notify(
        1,
        TunnelNotification.build(this, TunnelRuntime.status)
      )
    } catch (_: Throwable) {
      // 忽略通知更新失败。
    }
  }

  /**
   * The file's existence is the signal, so it is written empty. A write failure is logged and the
   * start continues.
   */
  private fun markActive() {
    runCatching {
      val dir = File(filesDir, MARKER_DIR)
      dir.mkdirs()
      File(dir, MARKER_FILE).writeText("")
    }.onFailure {
      Log.w(TAG, "write active marker failed: ${it.message}")
    }
  }

  private fun clearActiveMarker() {
    runCatching { activeMarkerFile().delete() }
  }

  private fun activeMarkerFile() = File(File(filesDir, MARKER_DIR), MARKER_FILE)

  /**
   * Tears down only an instance that got no onStartCommand, whose runtime is IDLE and whose marker
   * from an earlier run still exists.
   */
  private fun cleanupOrphanedService() {
    if (startCommandReceived || TunnelRuntime.status.state != ConnectionState.IDLE) {
      return
    }
    if (!activeMarkerFile().isFile) {
      return
    }
    Log.w(TAG, "service restarted without onStartCommand; cleaning up orphan foreground state")
    cleanupForeground()
    clearActiveMarker()
    stopSelf()
  }

  /**
   * The flag is cleared first so later updateNotification calls stop posting. Each platform call
   * is wrapped separately so one failure does not skip the other.
   */
  private fun cleanupForeground() {
    foregroundStarted = false
    runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    runCatching {
      getSystemService(NotificationManager::class.java)
        ?.cancel(1)
    }
  }

  /**
   * Converts a libbox prefix to the platform IpPrefix required by the API 33 route and exclusion
   * calls.
   */
  private fun RoutePrefix.toIpPrefix(): IpPrefix {
    return IpPrefix(InetAddress.getByName(address()), prefix())
  }

}
