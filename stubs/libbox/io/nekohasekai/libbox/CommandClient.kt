/*
 * Stand-in for libbox (see Libbox.kt): a command client of the started command server. A client
 * that asked for the outbounds command gets the whole outbound table on connect and after every
 * change; when the service closes it is told it was disconnected.
 */
package io.nekohasekai.libbox

class CommandClient internal constructor(
    private val handler: CommandClientHandler,
    private val options: CommandClientOptions,
) {
    @Volatile
    private var server: CommandServer? = null

    fun connect() {
        val target = CommandServer.current ?: error("not_ready: command server not started")
        server = target
        target.attach(this)
    }

    fun disconnect() {
        server?.detach(this)
        server = null
    }

    fun urlTest(tag: String) = connected().urlTest(tag)

    fun selectOutbound(group: String, outbound: String) = connected().selectOutbound(group, outbound)

    private fun connected() = server ?: error("not_ready: not connected")

    internal fun attached(items: List<OutboundGroupItem>) {
        handler.connected()
        outbounds(items)
    }

    internal fun outbounds(items: List<OutboundGroupItem>) {
        if (OUTBOUNDS in options.commands) handler.writeOutbounds(OutboundGroupItemIterator(items))
    }

    internal fun closed(message: String) {
        server = null
        handler.disconnected(message)
    }

    private companion object {
        const val OUTBOUNDS = 5
    }
}

class CommandClientOptions {
    internal val commands = HashSet<Int>()

    fun addCommand(command: Int) {
        commands += command
    }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String)
    fun clearLogs()
    fun writeStatus(message: StatusMessage)
    fun writeGroups(message: OutboundGroupIterator)
    fun writeLogs(messageList: LogIterator)
    fun updateClashMode(newMode: String)
    fun initializeClashMode(modeList: StringIterator, currentMode: String)
    fun setDefaultLogLevel(level: Int)
    fun writeConnectionEvents(events: ConnectionEvents)
    fun writeOutbounds(message: OutboundGroupItemIterator)
}

class OutboundGroupItem(val tag: String, val urlTestTime: Long, val urlTestDelay: Int)

class OutboundGroupItemIterator(items: List<OutboundGroupItem>) : ItemIterator<OutboundGroupItem>(items)

/** Commands this stand-in does not serve; their handler callbacks are never made. */
class StatusMessage
class OutboundGroupIterator
class LogIterator
class ConnectionEvents
