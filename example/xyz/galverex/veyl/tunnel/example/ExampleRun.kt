/*
 * The plug-in's start: runs a file of front-end calls (JSON lines, named by -Dcalls) through the
 * plug-in in its host and prints every answer, channel message and notification change.
 */
package xyz.galverex.veyl.tunnel.example

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val host = TauriHost(print = ::println)
        File(System.getProperty("calls", "example/calls.jsonl")).readLines()
            .filter { it.isNotBlank() }
            .forEach { host.run(JSONObject(it)) }
        host.pumpFor(500)
    }
}
