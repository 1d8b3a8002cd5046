package xyz.galverex.veyl.tunnel

import app.tauri.annotation.InvokeArg

@InvokeArg
class SpeedTestArgs {
    lateinit var tags: List<String>
}
