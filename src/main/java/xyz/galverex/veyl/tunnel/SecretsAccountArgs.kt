package xyz.galverex.veyl.tunnel

import app.tauri.annotation.InvokeArg

@InvokeArg
class SecretsAccountArgs {
    lateinit var account: String
}
