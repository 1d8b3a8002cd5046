package xyz.galverex.veyl.tunnel

import app.tauri.annotation.InvokeArg

@InvokeArg
class SpeedSnapshotArgs {
    lateinit var profileId: String
}
