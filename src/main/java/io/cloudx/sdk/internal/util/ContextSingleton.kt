package io.cloudx.sdk.internal.util

import android.content.Context

/** One lazily created instance per process, built from the application context on first [get]. */
internal class ContextSingleton<T>(private val factory: (Context) -> T) {

    @Volatile
    private var instance: T? = null

    fun get(context: Context): T =
        instance ?: synchronized(this) {
            instance ?: factory(context.applicationContext ?: context).also { instance = it }
        }
}
