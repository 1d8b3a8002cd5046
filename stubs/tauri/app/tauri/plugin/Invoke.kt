/*
 * Stand-in for Tauri's Android runtime (not served by any registry we reach): one front-end call.
 * parseArgs fills an @InvokeArg class's public fields from the call's JSON arguments (strings,
 * lists of strings and channels, which the call names by string); the answer goes to the host.
 */
package app.tauri.plugin

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

class Invoke(
    private val args: JSONObject,
    private val channelOf: (String) -> Channel,
    /** Receives the call's one answer. */
    private val onAnswer: (Answer) -> Unit,
) {
    sealed class Answer {
        data class Resolved(val data: Any?) : Answer()
        data class Rejected(val message: String?, val code: String?) : Answer()
    }

    fun <T> parseArgs(cls: Class<T>): T {
        val target = cls.getDeclaredConstructor().newInstance()
        for (field in cls.fields) {
            if (Modifier.isStatic(field.modifiers) || !args.has(field.name)) continue
            val value = args.get(field.name)
            val parsed: Any? = when (field.type) {
                String::class.java -> value as? String
                Channel::class.java -> (value as? String)?.let(channelOf)
                List::class.java -> (value as? JSONArray)?.let { array ->
                    List(array.length()) { array.get(it) as? String ?: wrongType(field.name) }
                }
                else -> value
            }
            field.set(target, parsed ?: wrongType(field.name))
        }
        return target
    }

    private fun wrongType(name: String): Nothing =
        throw IllegalArgumentException("argument $name has the wrong type")

    fun resolve() = onAnswer(Answer.Resolved(null))

    fun resolve(data: JSObject) = onAnswer(Answer.Resolved(data))

    fun resolveObject(data: Any?) = onAnswer(Answer.Resolved(data))

    fun reject(message: String?, code: String?) = onAnswer(Answer.Rejected(message, code))
}
