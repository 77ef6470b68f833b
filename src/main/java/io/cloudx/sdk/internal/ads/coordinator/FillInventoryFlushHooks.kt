package io.cloudx.sdk.internal.ads.coordinator

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

/**
 * Flushes the session's fill inventory ([AdUnitCoordinators]) when the system asks the app to free
 * memory, from [start] until [stop].
 */
internal class FillInventoryFlushHooks(context: Context) {
    private val appContext = context.applicationContext

    private val callbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                AdUnitCoordinators.clearAll()
            }
        }

        override fun onLowMemory() = AdUnitCoordinators.clearAll()

        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }

    fun start() = appContext.registerComponentCallbacks(callbacks)

    fun stop() = appContext.unregisterComponentCallbacks(callbacks)
}
