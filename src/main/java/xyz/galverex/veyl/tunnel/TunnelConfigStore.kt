/*
 * Keeps a single always-on tunnel config, and the profile id it belongs to, in KeystoreSecrets
 * under two fixed keys. save writes both values, load returns them only when a config exists, and
 * clearIfProfile erases both for the matching profile only. Every call catches any Throwable, logs
 * just the exception class name, and fails quietly, so load gives null.
 */
package xyz.galverex.veyl.tunnel

import android.content.Context
import android.util.Log

object TunnelConfigStore {
    private const val TAG = "VeylConfigStore"
    // Always-on slot.
    private const val ACCOUNT_CONFIG = "always-on.config"
    private const val ACCOUNT_PROFILE = "always-on.profileId"

    data class Restored(
        val config: String,
        val profileId: String?,
    )

    fun load(context: Context): Restored? = try {
        val ks = KeystoreSecrets(context)
        val config = ks.get(ACCOUNT_CONFIG)
        /**
         * An empty stored config counts as absent, so load returns null rather than a Restored
         * holding blank text.
         */
        if (config.isNullOrEmpty()) {
            null
        } else {
            Restored(
                config = config,
                profileId = ks.get(ACCOUNT_PROFILE),
            )
        }
    } catch (error: Throwable) {
        Log.w(TAG, "read config failed: ${error.javaClass.simpleName}")
        null
    }

    fun save(context: Context, config: String, profileId: String) {
        try {
            val ks = KeystoreSecrets(context)
            ks.set(ACCOUNT_CONFIG, config)
            ks.set(ACCOUNT_PROFILE, profileId)
        } catch (error: Throwable) {
            Log.w(TAG, "persist config failed: ${error.javaClass.simpleName}")
        }
    }

    fun clearIfProfile(context: Context, profileId: String) {
        try {
            val ks = KeystoreSecrets(context)
            // If the stored profile differs from the argument, the slot is left untouched.
            if (ks.get(ACCOUNT_PROFILE) != profileId) return
            ks.delete(ACCOUNT_CONFIG)
            ks.delete(ACCOUNT_PROFILE)
        } catch (error: Throwable) {
            Log.w(TAG, "clear config failed: ${error.javaClass.simpleName}")
        }
    }
}
