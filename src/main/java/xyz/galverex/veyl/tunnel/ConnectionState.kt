/*
 * Names the five tunnel connection states, each paired with a fixed lowercase wire string.
 */
package xyz.galverex.veyl.tunnel

enum class ConnectionState(val wire: String) {
    IDLE("idle"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTING("disconnecting"),
    FAILED("failed"),
}
