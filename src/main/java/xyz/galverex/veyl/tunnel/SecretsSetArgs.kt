package xyz.galverex.veyl.tunnel

import app.tauri.annotation.InvokeArg

@InvokeArg
class SecretsSetArgs {
    lateinit var account: String
    lateinit var value: String
}
