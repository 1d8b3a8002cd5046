package xyz.galverex.veyl.tunnel

import app.tauri.annotation.InvokeArg

@InvokeArg
class SelectOutboundArgs {
    lateinit var group: String
    lateinit var outbound: String
}
