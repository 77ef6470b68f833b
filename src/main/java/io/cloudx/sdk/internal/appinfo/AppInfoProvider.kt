/*
 * Reads the host app's package name, label and version as the value of its WarmSignal; providers
 * are handed out through a ContextSingleton in the companion.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal

internal data class AppInfo(val packageName: String, val appName: String, val appVersion: String?)

/** The host app's package (or the debug override), label and version. */
internal class AppInfoProvider(private val context: Context) : WarmSignal<AppInfo>() {
    @Suppress("DEPRECATION")
    override fun read(): AppInfo {
        val pm = context.packageManager
        return AppInfo(
            packageName = CXDebugConfig.packageNameOverride ?: context.packageName,
            appName = context.applicationInfo.loadLabel(pm).toString(),
            appVersion = runCatching { pm.getPackageInfo(context.packageName, 0).versionName }.getOrNull(),
        )
    }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }
        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
