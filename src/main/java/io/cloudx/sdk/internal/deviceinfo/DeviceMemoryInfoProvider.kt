/*
 * Reads the device's total memory through ActivityManager and reports it in whole megabytes as a
 * WarmSignal value. One provider is shared through ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.app.ActivityManager
import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal

/** The device's total memory in MB; 0 when unknown. */
internal class DeviceMemoryInfoProvider(private val context: Context) : WarmSignal<Long>() {
    override fun read(): Long {
        val info = ActivityManager.MemoryInfo()
        // Returns 0 when the system service is missing.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info) ?: return 0L
        // This is integer division. For example, 3,925,868,544 bytes gives 3744.
        return info.totalMem / (1024 * 1024)
    }

    companion object {
        private val singleton = ContextSingleton { DeviceMemoryInfoProvider(it) }
        fun instance(context: Context): DeviceMemoryInfoProvider = singleton.get(context)
    }
}
