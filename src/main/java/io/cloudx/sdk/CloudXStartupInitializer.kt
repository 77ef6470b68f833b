/*
 * Runs at app start through AndroidX Startup: touches CXProcessStart, installs AppForeground, then
 * calls StartupWarm.onProcessStart, the last two given the application context.
 */
package io.cloudx.sdk

import android.content.Context
import androidx.startup.Initializer
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.StartupWarm
import io.cloudx.sdk.internal.common.service.AppForeground

// Startup entry point run by AndroidX Startup.
internal class CloudXStartupInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        CXProcessStart.touch()
        AppForeground.install(context.applicationContext)
        StartupWarm.onProcessStart(context.applicationContext)
    }

    /**
     * Empty list, so this initializer waits on no other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
