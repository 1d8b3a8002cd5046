/*
 * Keeps one libbox command client open, runs per-node URL tests through it, and saves the merged
 * results to a single JSON snapshot while also forwarding them to a front-end channel. connect
 * builds a client whose handler is tied to a fresh token. The handler's writeOutbounds fills
 * outbounds and changedAt and bumps generation under lock, and urlTestOne waits on that same lock
 * until its tag shows a newer generation. close, a newer connect, or a disconnect callback swaps
 * the token or marks the client invalid, which wakes any waiters and makes speedTest return null.
 * Batches run one at a time, then publish merges them into the snapshot, writes the file and posts
 * the result to the main thread.
 */
package xyz.galverex.veyl.tunnel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tauri.plugin.Channel
import app.tauri.plugin.JSObject
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 命令层桥：持有 libbox `CommandClient`，提供批量测速、节点切换与测速快照。
 *
 *  1. 批量测速——`urlTest(tag)` 触发一次测速，`writeOutbounds` 回调带回各节点的
 *     `URLTestTime` / `URLTestDelay`，据此判定本次结果或超时。
 *  2. 持久化——单份快照 `<filesDir>/veyl/speeds.json`，tmp + rename 整份覆写。
 *  3. 实时回传——结果经主线程 `Handler` 发到前台注册的 `Channel`。
 */
object CommandBridge {
  private const val TAG = "VeylCommandBridge"
  /**
   * Wait ceiling per tag in urlTestOne, counted from the moment the urlTest call returns.
   */
  private const val TAG_TIMEOUT_MS = 4000L

  /** 测速结果的实时回传通道，由前台设置。 */
  @Volatile
  var speedChannel: Channel? = null

  /** 当前 profile；测速结果按它合并进快照，为 null 时不落盘也不回传。 */
  @Volatile
  var profileId: String? = null

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Guards client, clientToken, clientInvalid, generation, outbounds and changedAt, and is also
   * the monitor urlTestOne waits on, so every change to that state ends with notifyAll.
   */
  private val lock = Object()
  /**
   * Serializes whole speedTest batches only; selectOutbound and connect do not take it.
   */
  private val batchLock = Any()
  /**
   * Latest full table from writeOutbounds, replaced as a whole on every push.
   */
  private val outbounds = HashMap<String, Entry>()
  /**
   * Generation at which each tag's entry last changed; it survives pushes and is cleared only by
   * connect and close.
   */
  private val changedAt = HashMap<String, Long>()
  /**
   * Bumped by every push, reset, accepted connect and close; waiters compare changedAt against the
   * value they saw before calling urlTest.
   */
  private var generation = 0L
  private var client: CommandClient? = null
  private var clientInvalid = false
  /**
   * Identifies the connect attempt whose handler callbacks still count; it is null after close.
   */
  private var clientToken: Any? = null

  /**
   * urlTestTime is multiplied by 1000 into testedAt, so it is treated as seconds; a positive delay
   * means success.
   */
  private data class Entry(val time: Long, val delay: Int)

  /** 单节点测速结果。 */
  private data class NodeResult(
    val tag: String,
    val state: String,
    val delayMs: Int? = null,
    val error: String? = null,
    val testedAt: Long? = null,
  )

  /** speeds.json 快照；updatedAt = 最近一次写入的 ISO 时间。 */
  private data class Snapshot(
    val profileId: String,
    val updatedAt: String,
    val results: Map<String, NodeResult>,
  ) {
    fun toDisk(): JSONObject {
      val root = JSONObject()
      root.put("profile_id", profileId)
      root.put("updated_at", updatedAt)
      val array = JSONArray()
      // Order follows the LinkedHashMap built in publish.
      for (n in results.values) array.put(CommandBridge.toDisk(n))
      root.put("results", array)
      return root
    }

    fun toWire(fromCache: Boolean): JSONObject {
      val root = JSONObject()
      root.put("profileId", profileId)
      root.put("updatedAt", updatedAt)
      val array = JSONArray()
      for (n in results.values) array.put(CommandBridge.toWire(n))
      root.put("results", array)
      // The key appears only when true, so live pushes omit it.
      if (fromCache) root.put("fromCache", true)
      return root
    }
  }

  private const val SNAPSHOT_DIR = "veyl"
  private const val SNAPSHOT_FILE = "speeds.json"

  private fun snapshotFile(context: Context): File =
    File(File(context.filesDir, SNAPSHOT_DIR), SNAPSHOT_FILE)

  /** 读快照；不存在 / 损坏 / profile 不匹配都返回 null。 */
  private fun loadSnapshot(context: Context, profileId: String): Snapshot? {
    val file = snapshotFile(context)
    if (!file.isFile) return null
    return try {
      val root = JSONObject(file.readText())
      // A file for another profile counts as absent, so publish starts the merge empty and
      // overwrites it with the current profile.
      if (root.optString("profile_id") != profileId) return null
      val results = LinkedHashMap<String, NodeResult>()
      val arr = root.optJSONArray("results") ?: JSONArray()
      for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        val tag = item.optString("tag")
        if (tag.isEmpty()) continue
        // Negative or missing delay_ms and a zero or missing tested_at become null, mirroring how
        // toDisk omits null fields.
        results[tag] = NodeResult(
          tag = tag,
          state = item.optString("state", "untested"),
          delayMs = item.optInt("delay_ms", -1).takeIf { it >= 0 },
          error = item.optString("error").takeIf { it.isNotEmpty() },
          testedAt = item.optLong("tested_at", 0L).takeIf { it > 0 },
        )
      }
      Snapshot(profileId, root.optString("updated_at"), results)
    } catch (e: Throwable) {
      Log.w(TAG, "read speed snapshot failed: ${e.message}")
      null
    }
  }

  /** 整份覆写（tmp + rename）。 */
  private fun writeSnapshot(context: Context, snapshot: Snapshot) {
    try {
      val dir = File(context.filesDir, SNAPSHOT_DIR)
      if (!dir.isDirectory && !dir.mkdirs()) {
        throw IllegalStateException("mkdirs 失败：$dir")
      }
      val target = File(dir, SNAPSHOT_FILE)
      val tmp = File(dir, "$SNAPSHOT_FILE.tmp")
      // Writing to the tmp file first means an interrupted write leaves the previous speeds.json
      // untouched until the rename replaces it.
      tmp.writeText(snapshot.toDisk().toString())
      if (!tmp.renameTo(target)) {
        tmp.delete()
        throw IllegalStateException("renameTo 失败：$target")
      }
    } catch (e: Throwable) {
      // Failures are only logged; publish still posts the payload afterwards.
      Log.w(TAG, "write speed snapshot failed: ${e.message}")
    }
  }

  /** 落盘格式（snake_case）。 */
  private fun toDisk(n: NodeResult): JSONObject = JSONObject().apply {
    put("tag", n.tag)
    put("state", n.state)
    n.delayMs?.let { put("delay_ms", it) }
    n.error?.let { put("error", it) }
    n.testedAt?.let { put("tested_at", it) }
  }

  /** 回传前台的格式（camelCase）。 */
  private fun toWire(n: NodeResult): JSONObject = JSONObject().apply {
    put("tag", n.tag)
    put("state", n.state)
    n.delayMs?.let { put("delayMs", it) }
    n.error?.let { put("error", it) }
    n.testedAt?.let { put("testedAt", it) }
  }

  /**
   * 把一批结果合进快照（覆盖同 tag）并回传到前台。
   */
  private fun publish(context: Context, profileId: String, fresh: List<NodeResult>) {
    val merged = LinkedHashMap<String, NodeResult>()
    // Example: the snapshot holds A,B and fresh holds B,C, so the result is A, then the new B in
    // B's old place, then C appended.
    loadSnapshot(context, profileId)?.results?.let { merged.putAll(it) }
    for (n in fresh) merged[n.tag] = n

    val snapshot = Snapshot(profileId, isoNow(), merged)
    writeSnapshot(context, snapshot)

    val payload = snapshot.toWire(false)
    // speedChannel is read when the post runs, so a channel set or cleared in the meantime is the
    // one that is used.
    mainHandler.post {
      val channel = speedChannel ?: return@post
      runCatching { channel.send(JSObject(payload.toString())) }
        .onFailure { Log.w(TAG, "speed channel send failed: ${it.message}") }
    }
  }

  /** 取最近一次测速快照给前台渲染用（不存在或 profile 不匹配 → null）。 */
  fun snapshot(context: Context, profileId: String): JSONObject? {
    if (profileId.isBlank()) return null
    val snapshot = loadSnapshot(context, profileId) ?: return null
    return snapshot.toWire(true)
  }

  /**
   * 对指定 tag 逐个触发 libbox URL 测速，并返回按入参顺序排列的结果；
   * 单节点等待上限 4s。client 不可用或中途失效时整批返回 null。
   */
  fun speedTest(context: Context, tags: List<String>): JSONArray? {
    ensureConnected()
    // The client is read once, and later checks compare identity against this reference.
    val command = synchronized(lock) { client } ?: return null
    // 进批前捕获 profileId，批内修改不影响本批 publish。
    val pid = profileId
    // An empty list still triggers a connect but publishes nothing.
    if (tags.isEmpty()) return JSONArray()
    // 整批串行，批内顺序 = 入参 tags 顺序。
    return synchronized(batchLock) {
      val changed = ArrayList<NodeResult>(tags.size)
      for (tag in tags) {
        // 逐 tag 确认 client 仍是当前且有效。
        val alive = synchronized(lock) { client === command && !clientInvalid }
        if (!alive) return null
        // A null result aborts the whole batch, and results gathered so far are neither published
        // nor returned.
        val result = urlTestOne(tag, command) ?: return null
        changed += result
      }
      // client 已被替换时不发布本批结果。
      val stillOurClient = synchronized(lock) { client === command }
      if (!stillOurClient) return null
      // publish runs inside batchLock, so snapshot writes from speedTest never overlap.
      if (pid != null) publish(context, pid, changed)
      // Order matches tags; a duplicated tag appears twice here, while the snapshot keeps only its
      // last result.
      JSONArray().also { a -> changed.forEach { a.put(toWire(it)) } }
    }
  }

  /**
   * 触发 `tag` 的 urlTest，并等待 writeOutbounds 回报该 tag 的新结果；
   * client 被替换或失效时返回 null。
   */
  private fun urlTestOne(tag: String, command: CommandClient): NodeResult? {
    // before and seen are captured before triggering the test, so a push that arrives right after
    // urlTest still counts as new.
    val before: Entry?
    var seen: Long
    synchronized(lock) {
      if (client !== command || clientInvalid) return null
      before = outbounds[tag]
      seen = generation
    }

    try {
      command.urlTest(tag)
    } catch (e: Throwable) {
      Log.w(TAG, "urlTest($tag) failed: ${e.message ?: e.javaClass.simpleName}")
      // A failed trigger yields an untested result and the batch continues.
      return NodeResult(tag, "untested", error = "urltest_failed")
    }

    val deadline = System.currentTimeMillis() + TAG_TIMEOUT_MS
    synchronized(lock) {
      while (client === command && !clientInvalid) {
        // changedAt 晚于已见世代，说明该 tag 有新的回报。
        val touchedAt = changedAt[tag] ?: 0L
        // Example: seen is 7, and a push at generation 8 that changes this tag sets changedAt to
        // 8, which is greater than 7.
        if (touchedAt > seen) {
          val after = outbounds[tag]
          if (after != null && after.delay > 0) {
            return NodeResult(tag, "ok", delayMs = after.delay, testedAt = after.time * 1000L)
          }
          // The tag went from a positive delay to none, so the new report is a failure; with no
          // earlier success the loop keeps waiting, and setting seen means only a later change
          // counts.
          if (before != null && before.delay > 0) {
            return NodeResult(tag, "unreachable", error = "urltest_failed")
          }
          seen = touchedAt
        }
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) {
          return NodeResult(tag, "unreachable", error = "timeout")
        }
        try {
          // Capped at 100 ms so the deadline is rechecked even if nothing notifies.
          lock.wait(minOf(remaining, 100))
        } catch (_: Throwable) {
          // 唤醒被打断：回头重判条件。
        }
      }
      // Reached only when the client was replaced or marked invalid.
      return null
    }
  }

  /**
   * 建立 `CommandClient`；已有有效 client 时直接返回。连接期间被新的
   * connect / close 取代时丢弃本次建立的 client。
   */
  fun connect() {
    if (synchronized(lock) { client != null && !clientInvalid }) return
    val token = Any()
    val oldClient = synchronized(lock) {
      // Rechecked under the lock because another thread may have connected since the fast check.
      if (client != null && !clientInvalid) return
      val oldClient = client
      client = null
      // The new token makes callbacks from the old handler stale and lets any other in-flight
      // connect see that it was superseded.
      clientToken = token
      clientInvalid = false
      generation += 1
      outbounds.clear()
      changedAt.clear()
      // Waiters on the old client wake and leave their loop because client is now null.
      lock.notifyAll()
      oldClient
    }
    // Disconnect runs outside the lock; the old handler's disconnected callback carries an old
    // token, so markInvalid ignores it.
    oldClient?.let { runCatching { it.disconnect() } }
    val newClient = try {
      val handler = newHandler(token)
      val options = CommandClientOptions()
      // 订阅出站状态推送（writeOutbounds）。
      options.addCommand(5)
      Libbox.newCommandClient(handler, options)
    } catch (e: Throwable) {
      Log.w(TAG, "newCommandClient failed: ${e.message}")
      // Resets the token only if it is still ours, so client stays null and the next call tries
      // again.
      clearToken(token)
      return
    }
    try {
      newClient.connect()
    } catch (e: Throwable) {
      Log.w(TAG, "command client connect failed: ${e.message}")
      runCatching { newClient.disconnect() }
      clearToken(token)
      return
    }
    val accepted = synchronized(lock) {
      // A close or a newer connect since this attempt started changed the token, so this client is
      // dropped.
      if (clientToken === token) {
        client = newClient
        generation += 1
        lock.notifyAll()
        true
      } else {
        false
      }
    }
    if (!accepted) {
      runCatching { newClient.disconnect() }
      Log.i(TAG, "command client superseded during connect, discarded")
      return
    }
    Log.i(TAG, "command client connected")
  }

  private fun clearToken(token: Any) {
    synchronized(lock) {
      if (clientToken === token) clientToken = null
      lock.notifyAll()
    }
  }

  /** client 不存在或已失效时重连。 */
  private fun ensureConnected() {
    // The check and the connect are not atomic; connect rechecks under the lock.
    if (synchronized(lock) { client == null || clientInvalid }) connect()
  }

  /**
   * 切换 group 的选中出站；成功返回 null，失败返回错误码
   * （`not_ready` / `not_found` / `invalid_argument` / `select_failed`）。
   */
  fun selectOutbound(group: String, outbound: String): String? {
    if (group.isBlank() || outbound.isBlank()) return "invalid_argument"
    ensureConnected()
    // If reconnecting failed, client is null here and the caller gets not_ready.
    val command = synchronized(lock) { client } ?: return "not_ready"
    return try {
      command.selectOutbound(group, outbound)
      null
    } catch (e: Throwable) {
      val message = e.message ?: e.javaClass.simpleName
      Log.w(TAG, "selectOutbound($group, $outbound) failed: $message")
      // Matched by substring in this order, so for example "outbound not found" maps to not_found.
      when {
        message.contains("not_ready", ignoreCase = true) -> "not_ready"
        message.contains("not found", ignoreCase = true) -> "not_found"
        message.contains("invalid", ignoreCase = true) -> "invalid_argument"
        else -> "select_failed"
      }
    }
  }

  /**
   * 断开并丢弃 command client，清空出站缓存；推进 generation 让进行中的等待退出。
   */
  fun close() {
    val old = synchronized(lock) {
      val value = client
      client = null
      clientToken = null
      clientInvalid = false
      generation += 1
      outbounds.clear()
      changedAt.clear()
      lock.notifyAll()
      value
    }
    old?.let {
      runCatching { it.disconnect() }
        .onFailure { e -> Log.w(TAG, "command client disconnect failed: ${e.message}") }
    }
  }

  /**
   * 只处理 writeOutbounds：整表替换各出站的测速时间 / 延迟，变化的 tag 记下新世代号。
   * 来自旧 client 的回调直接忽略。
   */
  private fun newHandler(token: Any) = object : CommandClientHandler {
    override fun connected() { Log.i(TAG, "handler connected") }
    override fun disconnected(message: String) {
      markInvalid(token, message)
    }
    override fun clearLogs() {}
    override fun writeStatus(message: StatusMessage) {}
    override fun writeGroups(message: OutboundGroupIterator) {}
    override fun writeLogs(messageList: LogIterator) {}
    override fun updateClashMode(newMode: String) {}
    override fun initializeClashMode(modeList: StringIterator, currentMode: String) {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun writeConnectionEvents(events: ConnectionEvents) {}

    override fun writeOutbounds(message: OutboundGroupItemIterator) {
      // The table is built outside the lock to keep the critical section short.
      val refreshed = HashMap<String, Entry>()
      while (message.hasNext()) {
        val item = message.next()
        refreshed[item.tag] = Entry(item.urlTestTime, item.urlTestDelay)
      }
      synchronized(lock) {
        // Pushes from a superseded client must not overwrite the current table.
        if (clientToken !== token) {
          Log.d(TAG, "ignore outbounds from stale command client")
          return
        }
        val nextGeneration = generation + 1
        // The first push into the table that connect or close cleared is a baseline, not a change,
        // so the delays it carries from earlier tests are not taken as new results.
        val baseline = outbounds.isEmpty()
        for ((tag, entry) in refreshed) {
          val previous = outbounds[tag]
          // Example: previous (100, 120) and new (100, 120) leave changedAt alone; a tag missing
          // from this push keeps its changedAt but drops out of outbounds.
          if (!baseline && (previous == null || previous.time != entry.time || previous.delay != entry.delay)) {
            changedAt[tag] = nextGeneration
          }
        }
        outbounds.clear()
        outbounds.putAll(refreshed)
        generation = nextGeneration
        lock.notifyAll()
      }
    }
  }

  private fun markInvalid(token: Any, message: String) {
    synchronized(lock) {
      // A callback from a replaced client must not invalidate the current one.
      if (token !== clientToken) {
        Log.i(TAG, "stale command client disconnected: $message")
        return
      }
      if (!clientInvalid) {
        // The client reference is kept but marked invalid, so waiters exit and the next
        // ensureConnected rebuilds it.
        clientInvalid = true
        Log.w(TAG, "command client disconnected, will rebuild on next call: $message")
      }
      lock.notifyAll()
    }
  }
}
