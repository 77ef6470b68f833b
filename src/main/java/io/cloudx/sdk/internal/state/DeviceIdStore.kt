/*
 * Stores strings and booleans by key in a private SharedPreferences file. A ContextSingleton keeps
 * one instance per process, built from the application context. Callers such as InstallIdProvider
 * read and write through it.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton

/** The SDK's persisted device identifiers and cached signals. */
internal class DeviceIdStore(private val prefs: SharedPreferences) {
    fun getString(key: String): String? = prefs.getString(key, null)

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    /**
     * apply returns before the write reaches disk, though reads in this process see the new value
     * at once.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        private val singleton = ContextSingleton {
            DeviceIdStore(it.getSharedPreferences("io.cloudx.sdk.device_ids", Context.MODE_PRIVATE))
        }
        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
