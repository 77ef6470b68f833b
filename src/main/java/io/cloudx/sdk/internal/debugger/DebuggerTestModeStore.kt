/*
 * Persists one boolean flag in a private SharedPreferences file. request() writes true, peek()
 * reads without changing it, and consumeForFetch() reads and then removes it, so only the first
 * consumer sees the stored value. Writes use commit(), so they run synchronously, and a failed
 * write is only logged. instance() goes through a ContextSingleton built on the application
 * context. instanceIfPresent() returns null when no preferences file exists on disk.
 */
package io.cloudx.sdk.internal.debugger

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton

import java.io.File

/**
 * Stores a pending one-shot request to force test mode.
 */
internal class DebuggerTestModeStore(
    private val prefs: SharedPreferences
) {

    private val logger = CXLogger.forComponent("DebuggerTestModeStore")

    /** Returns [true]/[false] once, then clears. */
    fun consumeForFetch(): Boolean? {
        // A null result means either no flag is stored or the read failed; in both cases nothing
        // is cleared.
        val value = peek() ?: return null
        clear()
        return value
    }

    fun peek(): Boolean? = read()

    fun clear() {
        if (!prefs.edit().remove(KEY).commit()) {
            logger.w("Could not clear $KEY")
        }
    }

    fun request() {
        if (!prefs.edit().putBoolean(KEY, true).commit()) {
            logger.w("Could not write $KEY")
        }
    }

    private fun read(): Boolean? = try {
        // contains() separates a missing key (null) from a stored false, so the false default is
        // never returned for an absent key.
        if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null
    } catch (error: Exception) {
        logger.w("Could not read $KEY", error)
        null
    }

    companion object {
        private const val PREFS_NAME = "cloudx_debugger"
        private const val KEY = "force_test_mode"

        private val singleton = ContextSingleton { context ->
            DebuggerTestModeStore(
                context.applicationContext.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE
                )
            )
        }

        fun instance(context: Context): DebuggerTestModeStore = singleton.get(context)

        internal fun instanceIfPresent(
            context: Context,
            instanceProvider: (Context) -> DebuggerTestModeStore = ::instance
        ): DebuggerTestModeStore? {
            val ctx = context.applicationContext
            // Checks for the XML file under the app's data directory; when it is absent,
            // instanceProvider is never called.
            return if (File(ctx.applicationInfo.dataDir, "shared_prefs/$PREFS_NAME.xml").isFile) {
                instanceProvider(ctx)
            } else {
                null
            }
        }
    }
}
