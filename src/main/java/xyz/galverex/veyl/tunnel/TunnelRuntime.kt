/*
 * Runs a libbox CommandServer through one connect and disconnect cycle of an Android VPN tunnel,
 * and publishes every step through TunnelStateMachine to statusListener. A normal connect calls
 * requestPermission, then permissionGranted, which sets a one-shot approval that
 * consumeStartApproved hands out, then start. start calls prepareStart under the object lock and
 * then starts libbox outside it. stop, shutdown, beginStop and abortWithError can run while a
 * start is still going: they set stopRequested, and while startInFlight is set they leave the
 * server, TUN and config snapshot for the starting thread to tear down. Both timeouts are
 * Runnables posted on the main looper and removed when their phase ends.
 */
package xyz.galverex.veyl.tunnel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions

import java.io.File

object TunnelRuntime {
    internal const val TAG = "VeylTunnel"

    private const val CONFIG_SNAPSHOT_FILE = "configuration.json"

    // 授权与服务启动各有独立的硬超时。
    private const val START_TIMEOUT_MS = 55_000L
    private const val CONSENT_TIMEOUT_MS = 55_000L

    /**
     * Each transition is logged as JSON and passed to statusListener on the thread that made it;
     * the listener is read at call time.
     */
    private val machine = TunnelStateMachine { status ->
        Log.i(TAG, "status: ${status.toJson()}")
        statusListener?.invoke(status)
    }
    /**
     * Main-looper handler that runs the timeout Runnables; TunnelRuntimeHandler also posts libbox
     * stop requests on it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on each start() so deleteConfigSnapshot(null) can still find filesDir; until then,
     * null-context deletes do nothing.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Libbox.setup runs at most once per process; it is only read and written under the lock, from
     * prepareStart.
     */
    private var setupDone = false
    /**
     * Non-null from a successful prepareStart until teardown takes it; while it is set,
     * prepareStart rejects a second start.
     */
    private var commandServer: CommandServer? = null
    /**
     * Owned TUN descriptor, replaced or closed only through closeTunLocked while the lock is held.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * Cleared on every teardown path, so a libbox stop request that arrives late finds null and
     * does nothing.
     */
    internal var stopCallback: (() -> Unit)? = null
    /**
     * Reset only by prepareStart; while set, attachTun rejects descriptors and start() ends as
     * stopped instead of CONNECTED.
     */
    private var stopRequested = false

    // 只在 prepareStart 置位，在 start() 收口或 abort 时清零。
    @Volatile
    private var startInFlight = false

    // abort 已写入失败终态：启动线程收口时不再复位为 IDLE。
    @Volatile
    private var failedAbort = false

    // 权限已批准、VpnService 可启动的标记：permissionGranted 置位，consumeStartApproved 消费，abort/停止清零。
    @Volatile
    private var startApproved = false

    /**
     * expected = CONNECTING: the abort still goes ahead while a start is in flight, even after
     * beginStop moved the state to DISCONNECTING.
     */
    private val startTimeout = Runnable {
        abortWithError(
            TunnelErrorInfo(
                "TUNNEL_START_TIMEOUT",
                "启动超时（55 秒）",
                hint = "重试；弱网下稍后再试。"
            ),
            expected = ConnectionState.CONNECTING
        )
    }
    /**
     * Uses the same error code as startTimeout; only the message tells the two apart.
     */
    private val consentTimeout = Runnable {
        abortWithError(
            TunnelErrorInfo(
                "TUNNEL_START_TIMEOUT",
                "VPN 授权超时（55 秒）",
                hint = "重新连接；系统授权弹窗长时间未操作会按取消处理。"
            ),
            expected = ConnectionState.CONNECTING
        )
    }

    /**
     * One handler instance is shared by every CommandServer that prepareStart creates.
     */
    private val handler = TunnelRuntimeHandler()

    /**
     * Removing before posting keeps at most one pending copy and restarts the full 55 s window.
     */
    private fun armConsentTimeout() {
        mainHandler.removeCallbacks(consentTimeout)
        mainHandler.postDelayed(consentTimeout, CONSENT_TIMEOUT_MS)
    }

    private fun armStartTimeout() {
        mainHandler.removeCallbacks(startTimeout)
        mainHandler.postDelayed(startTimeout, START_TIMEOUT_MS)
    }

    private fun cancelConsentTimeout() {
        mainHandler.removeCallbacks(consentTimeout)
    }

    private fun cancelStartTimeout() {
        mainHandler.removeCallbacks(startTimeout)
    }

    /**
     * A null or blank message falls back to the class's simple name, e.g. IllegalStateException()
     * with no message yields "IllegalStateException".
     */
    private fun startFailedError(e: Throwable) = TunnelErrorInfo(
        "TUNNEL_START_FAILED",
        e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName,
        hint = "重试；反复失败时重启 App。"
    )

    // expected 为空时仅在已是 FAILED 时忽略；为 CONNECTING 时，已离开 CONNECTING 且无启动在飞才忽略；
    // 其余情况当前状态须等于 expected。
    fun abortWithError(info: TunnelErrorInfo, expected: ConnectionState? = null) {
        // The server is taken out under the lock and closed after it is released, so slow libbox
        // shutdown does not hold the lock.
        var server: CommandServer?
        synchronized(this) {
            // Timers are cancelled and the approval cleared before the ignore check, so this
            // happens even when the abort itself is ignored.
            cancelStartTimeout()
            cancelConsentTimeout()
            startApproved = false
            val current = machine.status.state
            // Example: expected CONNECTING, state DISCONNECTING, startInFlight true, so the abort
            // proceeds; state CONNECTED with no start in flight, so it is ignored.
            val ignored = when (expected) {
                null -> current == ConnectionState.FAILED
                ConnectionState.CONNECTING -> current != ConnectionState.CONNECTING && !startInFlight
                else -> current != expected
            }
            if (ignored) {
                Log.i(TAG, "abort ignored in state=$current (expected=$expected)")
                return
            }
            if (startInFlight) {
                Log.w(TAG, "force abort while start in flight: ${info.code}")
            }
            // stopRequested plus failedAbort make a resuming start thread tear down and keep
            // FAILED instead of going CONNECTED or IDLE; clearing startInFlight stops later
            // stop/shutdown calls from deferring.
            stopRequested = true
            stopCallback = null
            startInFlight = false
            failedAbort = true
            closeTunLocked()
            CommandBridge.close()
            // The start thread clears commandServer only when it still holds its own server (===),
            // so taking it here does not upset that check.
            server = commandServer
            commandServer = null
        }
        if (server != null) {
            runCatching { server.closeService() }
            runCatching { server.close() }
        }
        deleteConfigSnapshot(null)
        machine.failed(info)
        Log.w(TAG, "tunnel aborted: ${info.code} ${info.message}")
    }

    /**
     * Returns false when a start is in flight: it only sets stopRequested and leaves cleanup to
     * the start thread; returns true after tearing down at once. Unlike beginStop, it never
     * publishes DISCONNECTING.
     */
    @Synchronized
    fun shutdown(): Boolean {
        cancelConsentTimeout()
        startApproved = false

        // The start timeout stays armed while a start is in flight, so a stuck start still ends in
        // FAILED.
        if (!startInFlight) cancelStartTimeout()
        if (startInFlight) {
            stopRequested = true
            Log.i(TAG, "shutdown while start in flight, start thread will clean up")
            return false
        }
        CommandBridge.close()
        val server = commandServer
        commandServer = null
        stopCallback = null
        closeTunLocked()
        if (server != null) {
            runCatching { server.closeService() }
            runCatching { server.close() }
        }
        deleteConfigSnapshot(null)
        // 失败终态保留，不复位为 IDLE。
        if (machine.status.state != ConnectionState.FAILED) {
            machine.idle()
        }
        return true
    }

    @Volatile
    var statusListener: ((TunnelStatus) -> Unit)? = null

    /**
     * If setup or server creation throws, the status becomes FAILED and the exception is rethrown;
     * the start timeout stays armed but is later ignored, because the state is FAILED and no start
     * is in flight.
     */
    @Synchronized
    private fun prepareStart(context: Context, platform: PlatformInterface, profileId: String?, onStop: () -> Unit): CommandServer {
        // Throws IllegalStateException before any flag or state changes, so a tunnel that is
        // running keeps its status.
        check(commandServer == null) { "隧道已在运行" }

        stopRequested = false
        failedAbort = false
        startApproved = false
        // From here until start() finishes, stop and shutdown defer teardown to the start thread.
        startInFlight = true
        stopCallback = onStop

        machine.connecting(TunnelSubstate.STARTING_SERVICE, profileId)
        armStartTimeout()
        val server = try {
            setupLibbox(context)
            CommandServer(handler, platform)
        } catch (e: Throwable) {
            val error = startFailedError(e)
            stopCallback = null
            startInFlight = false
            Log.e(TAG, "libbox prepare failed: ${error.message}", e)
            deleteConfigSnapshot(context)
            machine.failed(error)
            throw e
        }
        commandServer = server
        return server
    }

    /**
     * When a stop is pending, the new descriptor is closed and IllegalStateException is thrown;
     * otherwise any earlier TUN is closed first, so only one is ever held.
     */
    @Synchronized
    fun attachTun(tun: ParcelFileDescriptor) {
        if (stopRequested) {
            runCatching { tun.close() }
            error("veyl-tunnel: 已请求停止，放弃 TUN")
        }
        closeTunLocked()
        this.tun = tun
    }

    /**
     * Blocks until libbox is running. Returns true once CONNECTED, false when a stop arrived
     * during the start, and throws after publishing FAILED when libbox fails without a stop.
     */
    fun start(
        context: Context,
        platform: PlatformInterface,
        configJson: String,
        profileId: String?,
        onStop: () -> Unit
    ): Boolean {
        appContext = context.applicationContext
        val server = prepareStart(context, platform, profileId, onStop)
        // libbox start runs outside the lock so stop, shutdown and abortWithError can take the
        // lock and signal through stopRequested meanwhile.
        try {
            server.start()
            server.startOrReloadService(configJson, OverrideOptions())
        } catch (e: Throwable) {
            val stopped: Boolean
            synchronized(this) {
                // abortWithError took this start's server, tore it down and published FAILED; the
                // flags, TUN and timeout may belong to a newer start by now.
                if (commandServer !== server) return false
                cancelStartTimeout()
                stopped = stopRequested
                startInFlight = false
                commandServer = null
                stopCallback = null
                closeTunLocked()
                // Example: after abortWithError, failedAbort is true and FAILED stays; after a
                // plain stop(), the state goes to IDLE.
                if (stopped && !failedAbort && machine.status.state != ConnectionState.FAILED) {
                    machine.idle()
                }
            }
            runCatching { server.closeService() }
            runCatching { server.close() }
            deleteConfigSnapshot(context)
            if (!stopped) {
                val error = startFailedError(e)
                Log.e(TAG, "libbox start failed: ${error.message}", e)
                machine.failed(error)
                throw e
            }
            Log.i(TAG, "start aborted by stop request")
            return false
        }
        // start 在飞期间若收到过 stop，不把会话置为 CONNECTED，由这里收口。
        val aborted = synchronized(this) {
            if (commandServer !== server) return false
            cancelStartTimeout()
            startInFlight = false
            if (stopRequested) {
                commandServer = null
                stopCallback = null
                closeTunLocked()
                if (!failedAbort && machine.status.state != ConnectionState.FAILED) {
                    machine.idle()
                }
                true
            } else {
                // CONNECTED is published and the bridge connected while the lock is held, so a
                // concurrent stop cannot get in between the two.
                machine.connected()
                CommandBridge.connect()
                false
            }
        }
        if (aborted) {
            Log.i(TAG, "start aborted by stop request")
            runCatching { server.closeService() }
            runCatching { server.close() }
            deleteConfigSnapshot(context)
            return false
        }
        Log.i(TAG, "libbox service started")
        return true
    }

    /**
     * Publishes DISCONNECTING through beginStop. With a start in flight it only closes the TUN and
     * bridge, and the start thread later moves to IDLE; with no server it goes straight to IDLE.
     */
    fun stop() {
        beginStop()
        if (!startInFlight) cancelStartTimeout()
        val server = synchronized(this) {
            stopCallback = null
            closeTunLocked()
            CommandBridge.close()
            if (startInFlight) {
                Log.i(TAG, "stop requested while start in flight, start thread will clean up")
                return
            }
            val current = commandServer
            if (current == null) {
                machine.idle()
                deleteConfigSnapshot(null)
                return
            }
            commandServer = null
            current
        }
        runCatching { server.closeService() }.onFailure {
            Log.w(TAG, "closeService failed: ${it.message}")
        }
        runCatching { server.close() }
        deleteConfigSnapshot(null)
        machine.idle()
        Log.i(TAG, "libbox service stopped")
    }

    /**
     * Called under the lock from prepareStart. The version comes from package info and falls back
     * to a fixed literal when the lookup fails or versionName is null.
     */
    private fun setupLibbox(context: Context) {
        if (setupDone) return
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0.1.2"
        Libbox.setup(SetupOptions().apply {
            setBasePath(context.filesDir.path)
            setWorkingPath(context.filesDir.path)
            setTempPath(context.cacheDir.path)
            setLogMaxLines(3000)
            setDebug(true)
            setCrashReportSource("veyl-android")
            setAppVersion(version)
            setAppMarketingVersion(version)
            setOomKillerEnabled(false)
            setPowerReportEnabled(false)
            setFixAndroidStack(true)
        })
        setupDone = true
        Log.i(TAG, "libbox ${Libbox.version()} setup, base=${context.filesDir.path}")
    }

    /**
     * Does not republish DISCONNECTING when already there, so repeated stop calls send one update.
     */
    fun beginStop() {
        synchronized(this) {
            stopRequested = true
            startApproved = false
            cancelConsentTimeout()
            if (machine.status.state != ConnectionState.DISCONNECTING) {
                machine.disconnecting()
            }
        }
    }

    /**
     * The status moves to CONNECTING/REQUESTING_PERMISSION, and only the consent timeout watches
     * this phase.
     */
    fun requestPermission(profileId: String?) {
        // 授权期间撤销启动超时，改由授权超时监督。
        Log.i(TAG, "requesting VPN permission, profile=$profileId")
        synchronized(this) {
            cancelStartTimeout()
            startApproved = false
            machine.connecting(TunnelSubstate.REQUESTING_PERMISSION, profileId)
            armConsentTimeout()
        }
    }

    fun permissionGranted() {
        synchronized(this) {
            val status = machine.status
            // A grant that comes after a cancel, timeout or stop is ignored and cannot restart the
            // connect.
            if (status.state != ConnectionState.CONNECTING || status.substate != TunnelSubstate.REQUESTING_PERMISSION) {
                return
            }
            cancelConsentTimeout()
            // 授权完成后重新武装启动超时。
            machine.connecting(TunnelSubstate.STARTING_SERVICE, status.profileId)
            startApproved = true
            armStartTimeout()
            Log.i(TAG, "permission granted, handing over to VpnService")
        }
    }

    /**
     * Example: while the permission dialog is open, or after approval but before
     * consumeStartApproved takes it, the status goes back to IDLE; in any other state the call
     * only logs.
     */
    fun permissionAborted(reason: String) {
        synchronized(this) {
            val status = machine.status
            val stillPreparing = status.state == ConnectionState.CONNECTING &&
                status.substate == TunnelSubstate.REQUESTING_PERMISSION
            val approvedNotStarted = status.state == ConnectionState.CONNECTING &&
                status.substate == TunnelSubstate.STARTING_SERVICE &&
                startApproved
            if (!stillPreparing && !approvedNotStarted) {
                Log.i(TAG, "permission abort ignored in state=${status.state}/${status.substate?.wire}: $reason")
                return
            }
            cancelConsentTimeout()
            cancelStartTimeout()
            startApproved = false
            machine.idle()
            Log.i(TAG, "permission aborted: $reason")
        }
    }

    val status: TunnelStatus get() = machine.status

    fun isStopRequested(): Boolean = synchronized(this) { stopRequested }

    // 锁内检查并消费：批准标记至多交付一次。
    fun consumeStartApproved(): Boolean = synchronized(this) {
        val status = machine.status
        val approved = startApproved &&
            status.state == ConnectionState.CONNECTING &&
            status.substate == TunnelSubstate.STARTING_SERVICE
        // Cleared even when the checks fail, so an approval cannot be used in some later attempt.
        startApproved = false
        approved
    }

    fun freshStatus(): TunnelStatus = machine.fresh()

    /**
     * Does nothing when there is neither an argument nor a stored context; a failed delete is only
     * logged.
     */
    fun deleteConfigSnapshot(context: Context?) {
        val base = context ?: appContext ?: return
        val snapshot = File(base.filesDir, CONFIG_SNAPSHOT_FILE)
        if (snapshot.exists() && !snapshot.delete()) {
            Log.w(TAG, "delete libbox config snapshot failed")
        }
    }

    /**
     * Caller must hold the lock; errors from close are swallowed so teardown always continues.
     */
    private fun closeTunLocked() {
        runCatching { tun?.close() }
        tun = null
    }
}
