/*
 * Keeps the current TunnelStatus and passes every transition to onStatus. Each transition stamps a
 * strictly increasing millisecond timestamp under a private lock, then calls onStatus outside that
 * lock. Transitions are not checked, so any state can follow any other.
 */
package xyz.galverex.veyl.tunnel

class TunnelStateMachine(
    private val onStatus: (TunnelStatus) -> Unit
) {
    private val lock = Any()
    private var lastMillis = 0L

    @Volatile
    var status: TunnelStatus = TunnelStatus(ConnectionState.IDLE)
        private set

    private fun transition(
        state: ConnectionState,
        substate: TunnelSubstate?,
        profileId: String?,
        node: String?,
        error: TunnelErrorInfo?
    ) {
        val current = synchronized(lock) {
            // Example: clock readings 1000 then 990 give stamps 1000 and 1001.
            lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
            TunnelStatus(state, substate, profileId, node, error, isoFrom(lastMillis)).also {
                status = it
            }
        }
        onStatus(current)
    }

    fun idle() = transition(ConnectionState.IDLE, null, null, null, null)

    fun connecting(substate: TunnelSubstate, profileId: String?) =
        transition(ConnectionState.CONNECTING, substate, profileId, null, null)

    /**
     * profileId comes from the current status, so a connect keeps the profile set by connecting().
     */
    fun connected(node: String? = null) =
        transition(ConnectionState.CONNECTED, null, status.profileId, node, null)

    fun disconnecting() =
        transition(ConnectionState.DISCONNECTING, null, status.profileId, status.node, null)

    fun failed(error: TunnelErrorInfo) =
        transition(ConnectionState.FAILED, null, status.profileId, status.node, error)

    // 只刷新时间戳并保存；时间戳单调递增，墙钟回退时至少 +1ms。
    fun fresh(): TunnelStatus = synchronized(lock) {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        status = status.copy(updatedAt = isoFrom(lastMillis))
        status
    }
}
