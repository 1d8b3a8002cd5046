/*
 * Bridges frontend commands to the Android tunnel: each command parses its arguments, hands the
 * work to TunnelRuntime, TunnelConfigStore, CommandBridge, KeystoreSecrets or VeylVpnService, then
 * resolves or rejects its Invoke. Starting runs tunnelStart, then optional VPN consent through
 * startActivityForResult and onTunnelPermissionResult, then beginTunnelStart and awaitState, with
 * pendingStartArgs carrying the arguments across the consent screen. Status flows from
 * TunnelRuntime.statusListener into the StatusChannelSender that tunnelStart creates, and
 * tunnelStop clears the listener, sender and speed channel once its wait ends. Speed tests and
 * state polling run on their own threads, so command handlers return right away.
 */
package xyz.galverex.veyl.tunnel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * Tauri ↔ Android 隧道命令桥。
 *
 * - `tunnelStart`：处理 VpnService 授权（`startActivityForResult`）后起服务
 * - `tunnelStop` / `tunnelStatus`：停服务 / 查询 [TunnelRuntime] 状态
 * - `secrets*`：Keystore 密钥存取（见 [KeystoreSecrets]）
 *
 * 状态经 `statusChannel` 推送到前端。
 */
@TauriPlugin
class VeylTunnelPlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Built on the first secrets* command and bound to the application context, so it does not hold
   * the activity.
   */
  private val secrets by lazy { KeystoreSecrets(activity.applicationContext) }

  /**
   * Replaced by every tunnelStart and set to null by clearTunnelListeners after a stop finishes.
   */
  private var statusSender: StatusChannelSender? = null
  /**
   * Non-null only between a tunnelStart that needs VPN consent and the consent callback, which
   * reads it and clears it.
   */
  private var pendingStartArgs: TunnelStartArgs? = null

  override fun load(webView: WebView) {
    // A leftover notification is cancelled only when the runtime reports IDLE; while a tunnel is
    // starting or running it is left alone.
    if (TunnelRuntime.status.state == ConnectionState.IDLE) cancelStaleNotification()
  }

  private fun cancelStaleNotification() {
    // If the notification service is unavailable, this returns without doing anything.
    val manager = activity.getSystemService(NotificationManager::class.java) ?: return
    manager.cancel(1)
  }

  @Command
  fun notificationPermission(invoke: Invoke) {
    val status =
      when {
        // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so the result is
        // "unsupported" rather than granted or denied.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "unsupported"
        ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ->
          "granted"
        else -> "denied"
      }
    invoke.resolve(JSObject().put("status", status))
  }

  @Command
  fun ping(invoke: Invoke) = invoke.resolveObject("pong")

  @Command
  fun openNotificationSettings(invoke: Invoke) {
    val context = activity.applicationContext
    try {
      // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; any error
      // is reported as SETTINGS_UNAVAILABLE.
      context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      invoke.resolve()
    } catch (error: Throwable) {
      Log.e(TAG, "open notification settings failed", error)
      invoke.reject("无法打开系统通知设置：${error.message}", "SETTINGS_UNAVAILABLE")
    }
  }

  // ── Keystore 密钥存取 ───────────────────────────────────────────────

  @Command
  fun secretsSet(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SecretsSetArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    // The return inside getOrElse leaves secretsSet, so "ok" is sent only after the write
    // succeeds.
    runCatching { secrets.set(args.account, args.value) }.getOrElse { error ->
      invoke.reject("写入密钥失败：${error.message}", "SECRET_FAILED")
      return
    }
    invoke.resolveObject("ok")
  }

  @Command
  fun secretsGet(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SecretsAccountArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    val value =
      runCatching { secrets.get(args.account) }.getOrElse { error ->
        invoke.reject("读取密钥失败：${error.message}", "SECRET_FAILED")
        return
      }
    // A missing secret resolves with no payload instead of rejecting, so the frontend can tell
    // "absent" apart from a failure.
    if (value == null) invoke.resolve() else invoke.resolveObject(value)
  }

  @Command
  fun secretsDelete(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SecretsAccountArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    runCatching { secrets.delete(args.account) }.getOrElse { error ->
      invoke.reject("删除密钥失败：${error.message}", "SECRET_FAILED")
      return
    }
    // Runs only after the Keystore delete has succeeded; the account id is also passed to the
    // config store.
    TunnelConfigStore.clearIfProfile(activity.applicationContext, args.account)
    invoke.resolveObject("ok")
  }

  @Command
  fun speedSnapshot(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SpeedSnapshotArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    val snapshot = CommandBridge.snapshot(activity.applicationContext, args.profileId)
    // A null snapshot resolves empty; otherwise the JSON is turned into a string and parsed back
    // into a JSObject.
    if (snapshot == null) invoke.resolve() else invoke.resolve(JSObject(snapshot.toString()))
  }

  @Command
  fun speedTest(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SpeedTestArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    val context = activity.applicationContext
    // 在后台线程测速，完成后回主线程 resolve
    Thread(
      {
        // Both outcomes go back through runOnUiThread. A null result becomes not_ready, and an
        // exception becomes urltest_failed.
        runCatching { CommandBridge.speedTest(context, args.tags) }
          .fold(
            onSuccess = { out -> activity.runOnUiThread { replySpeedTest(out, invoke) } },
            onFailure = { error ->
              Log.e(TAG, "speedTest failed", error)
              activity.runOnUiThread { reportSpeedTestError(invoke, error) }
            },
          )
      },
      "veyl-speedtest",
    ).start()
  }

  @Command
  fun selectOutbound(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(SelectOutboundArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    // This command never rejects. A non-null error string from CommandBridge comes back as
    // ok:false with that error, for the frontend to handle as data.
    val err = CommandBridge.selectOutbound(args.group, args.outbound)
    invoke.resolve(
      if (err == null) {
        JSObject().put("ok", true)
      } else {
        JSObject().put("ok", false).put("error", err)
      },
    )
  }

  // ── 隧道控制 ────────────────────────────────────────────────────────

  @Command
  fun tunnelStage(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(TunnelStageArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }

    val context = activity.applicationContext
    // Only saves the config and does not start anything; beginTunnelStart saves it again before it
    // launches the service.
    TunnelConfigStore.save(context, args.config, args.profileId)
    invoke.resolve()
  }

  @Command
  fun tunnelStart(invoke: Invoke) {
    val args =
      try {
        invoke.parseArgs(TunnelStartArgs::class.java)
      } catch (error: Throwable) {
        invoke.reject("参数解析失败：${error.message}", "invalid_argument")
        return
      }
    val currentState = TunnelRuntime.status.state
    // IDLE, FAILED and any other state may start, so a new start can follow a failed run.
    if (currentState == ConnectionState.CONNECTING ||
      currentState == ConnectionState.CONNECTED ||
      currentState == ConnectionState.DISCONNECTING
    ) {
      invoke.reject("隧道已在运行或正在停止", "invalid_state")
      return
    }

    val sender = StatusChannelSender(args.statusChannel)
    statusSender = sender
    // Profile id and speed channel are set before the consent check, so they are in place
    // whichever path leads to beginTunnelStart.
    CommandBridge.profileId = args.profileId
    CommandBridge.speedChannel = args.speedChannel
    // 先挂监听，再把当前状态推给前端。
    TunnelRuntime.statusListener = { status -> sender.post(status) }
    sender.post(TunnelRuntime.status)

    // prepare 返回非空 Intent 表示需先经系统授权，授权结果经 ActivityResult 回调后再起服务。
    val context = activity.applicationContext
    // If prepare throws, the command is rejected, although the new status listener stays
    // installed.
    val prepareIntent =
      runCatching { VpnService.prepare(context) }.getOrElse { error ->
        invoke.reject("VPN 权限检查失败：${error.message}", "VPN_PERMISSION_DENIED")
        return
      }
    if (prepareIntent != null) {
      // The Invoke stays open until onTunnelPermissionResult; the arguments wait here and the
      // runtime is marked as waiting for permission.
      pendingStartArgs = args
      TunnelRuntime.requestPermission(args.profileId)
      activity.runOnUiThread { launchPermissionIntent(invoke, prepareIntent) }
      return
    }
    beginTunnelStart(invoke, args)
  }

  @ActivityCallback
  fun onTunnelPermissionResult(
    invoke: Invoke,
    result: ActivityResult,
  ) {
    val args = pendingStartArgs
    // The field is cleared before any check, so stored arguments are used at most once, whatever
    // the result.
    pendingStartArgs = null
    // Denial is checked before missing arguments; both paths call permissionAborted so the runtime
    // leaves its waiting-for-permission state.
    if (result.resultCode != Activity.RESULT_OK) {
      TunnelRuntime.permissionAborted("VPN 授权被拒绝")
      invoke.reject("VPN 授权被拒绝", "VPN_PERMISSION_DENIED")
      return
    }
    if (args == null) {
      TunnelRuntime.permissionAborted("启动参数丢失")
      invoke.reject("启动参数丢失", "TUNNEL_START_FAILED")
      return
    }
    beginTunnelStart(invoke, args)
  }

  private fun launchPermissionIntent(invoke: Invoke, intent: Intent) {
    try {
      // The string must match the name of the @ActivityCallback method, so renaming
      // onTunnelPermissionResult requires changing it here too.
      startActivityForResult(invoke, intent, "onTunnelPermissionResult")
    } catch (error: Throwable) {
      Log.e(TAG, "launch vpn consent failed", error)
      TunnelRuntime.permissionAborted("拉起授权弹窗失败：${error.message}")
      invoke.reject("拉起 VPN 授权失败：${error.message}", "TUNNEL_START_FAILED")
    }
  }

  private fun beginTunnelStart(invoke: Invoke, args: TunnelStartArgs) {
    val context = activity.applicationContext
    // Called on both the direct path and the post-consent path, before the service is launched.
    TunnelRuntime.permissionGranted()
    // Fire-and-forget: the start goes ahead whether or not notification permission is ever
    // granted.
    ensureNotificationPermission()
    TunnelConfigStore.save(context, args.config, args.profileId)
    // 记下启动前的 updatedAt，awaitState 据此区分启动前残留的 FAILED 状态
    val baselineUpdatedAt = TunnelRuntime.status.updatedAt
    try {
      val intent = VeylVpnService.startIntent(context, args.config, args.profileId)
      // From API 26 a background start must use startForegroundService, and the service must then
      // promote itself to the foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent)
      } else {
        context.startService(intent)
      }
    } catch (error: Throwable) {
      Log.e(TAG, "tunnelStart failed", error)
      // Falls back to the exception class name when the message is null.
      val detail = error.message ?: error.javaClass.simpleName
      // The runtime records the error so status listeners see it; the return skips awaitState
      // because no service was started.
      TunnelRuntime.abortWithError(
        TunnelErrorInfo(
          code = "TUNNEL_START_FAILED",
          message = "拉起 VPN 服务失败：$detail",
          hint = "重试；反复失败时重启 App。",
        ),
      )
      invoke.reject("启动隧道失败：$detail", "TUNNEL_START_FAILED")
      return
    }
    // 不在命令线程同步等待，awaitState 在后台线程轮询状态。
    awaitState(
      invoke,
      ConnectionState.CONNECTED,
      timeoutMs = START_AWAIT_MS,
      timeoutMessage = "启动隧道超时",
      timeoutCode = "TUNNEL_START_TIMEOUT",
      baselineUpdatedAt = baselineUpdatedAt,
    )
  }

  @Command
  fun tunnelStop(invoke: Invoke) {
    val context = activity.applicationContext
    // The baseline is taken before the stop intent, so a FAILED status written by this stop can be
    // told apart from an earlier one.
    val baselineUpdatedAt = TunnelRuntime.status.updatedAt
    try {
      // Stopping is requested by delivering stopIntent through startService rather than calling
      // stopService.
      context.startService(VeylVpnService.stopIntent(context))
    } catch (error: Throwable) {
      invoke.reject("停止隧道失败：${error.message}", "TUNNEL_STOP_FAILED")
      return
    }
    awaitState(
      invoke,
      ConnectionState.IDLE,
      timeoutMs = STOP_AWAIT_MS,
      timeoutMessage = "停止隧道超时",
      timeoutCode = "TUNNEL_STOP_TIMEOUT",
      baselineUpdatedAt = baselineUpdatedAt,
      onFinished = { clearTunnelListeners() },
    )
  }

  @Command
  fun tunnelStatus(invoke: Invoke) {
    // Uses freshStatus() instead of the cached status field.
    invoke.resolve(JSObject(TunnelRuntime.freshStatus().toJson().toString()))
  }

  private fun reportSpeedTestError(invoke: Invoke, error: Throwable) {
    invoke.reject("urltest_failed: ${error.message}", "urltest_failed")
  }

  private fun replySpeedTest(out: JSONArray?, invoke: Invoke) {
    // CommandBridge returned no results, which is treated as the tunnel not running.
    if (out == null) {
      invoke.reject("not_ready: 隧道未运行", "not_ready")
      return
    }
    invoke.resolve(JSObject().put("results", out))
  }

  private fun clearTunnelListeners() {
    // Detaches every channel that tunnelStart wired up, so later runtime updates go nowhere until
    // the next start.
    TunnelRuntime.statusListener = null
    statusSender = null
    CommandBridge.speedChannel = null
  }

  private fun awaitState(
    invoke: Invoke,
    target: ConnectionState,
    timeoutMs: Long,
    timeoutMessage: String,
    timeoutCode: String,
    baselineUpdatedAt: String? = null,
    onFinished: (() -> Unit)? = null,
  ) {
    Thread(
      {
        // Example: a start waits up to 60_000 ms, which is about 1,200 polls at 50 ms each before
        // the timeout rejection.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
          val status = TunnelRuntime.status
          when (status.state) {
            target -> {
              onFinished?.invoke()
              invoke.resolveObject("ok")
              return@Thread
            }
            ConnectionState.FAILED ->
              if (baselineUpdatedAt != null && status.updatedAt == baselineUpdatedAt) {
                // FAILED 状态未更新，是操作前残留的状态。
                if (target == ConnectionState.IDLE) {
                  // Nothing is running behind a stale FAILED, so the runtime is reset through
                  // stop() and the command succeeds.
                  TunnelRuntime.stop()
                  onFinished?.invoke()
                  invoke.resolveObject("ok")
                  return@Thread
                }
              } else {
                onFinished?.invoke()
                invoke.reject(
                  status.error?.message ?: "隧道操作失败",
                  status.error?.code ?: timeoutCode,
                )
                return@Thread
              }
            else -> Unit
          }
          Thread.sleep(50)
        }
        // The timeout path also runs onFinished, so a stop always clears the listeners.
        onFinished?.invoke()
        invoke.reject(timeoutMessage, timeoutCode)
      },
      "veyl-tunnel-await",
    ).start()
  }

  private fun ensureNotificationPermission() {
    // Below API 33 there is nothing to request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(
        activity.applicationContext,
        Manifest.permission.POST_NOTIFICATIONS,
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    // The flag lives in the companion object and is never reset, so the prompt appears at most
    // once per process.
    if (!notificationPermissionRequested.compareAndSet(false, true)) return
    activity.runOnUiThread { requestNotificationPermission() }
  }

  private fun requestNotificationPermission() {
    // 这里没有 Invoke 等待结果；启动 Service 不依赖授权结果。
    try {
      // No Invoke waits for this; the result code is not handled here.
      activity.requestPermissions(
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        NOTIFICATION_PERMISSION_CODE,
      )
    } catch (error: Throwable) {
      Log.e(TAG, "request notification permission failed", error)
    }
  }

  companion object {
    private const val TAG = "VeylTunnelPlugin"
    private const val NOTIFICATION_PERMISSION_CODE = 7301
    /**
     * Time limits for awaitState: 60 s for the service to reach CONNECTED and 12 s for it to reach
     * IDLE.
     */
    private const val START_AWAIT_MS = 60_000L
    private const val STOP_AWAIT_MS = 12_000L
    /**
     * Shared by all plugin instances in the process.
     */
    private val notificationPermissionRequested = AtomicBoolean(false)
  }
}
