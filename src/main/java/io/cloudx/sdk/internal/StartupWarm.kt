package io.cloudx.sdk.internal

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Warms the device signals once per SDK session: at process start when AndroidX Startup runs, or
 * at initialize; initialize also warms the foreground-only signals and the user agent.
 */
internal object StartupWarm {
    private val warmed = AtomicBoolean(false)

    fun onProcessStart(appContext: Context) = warmImmediate(appContext)

    fun onInitialize(appContext: Context) {
        warmImmediate(appContext)
        CXDeviceSignalWarmUp.warmForeground(appContext)
        CXDeviceSignalWarmUp.resolveUserAgent(appContext)
    }

    /** The next session warms again. */
    fun onDeinitialize() {
        warmed.set(false)
    }

    private fun warmImmediate(appContext: Context) {
        if (warmed.compareAndSet(false, true)) CXDeviceSignalWarmUp.warmImmediate(appContext)
    }
}
