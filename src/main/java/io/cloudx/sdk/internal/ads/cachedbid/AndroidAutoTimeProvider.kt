package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import android.provider.Settings

/**
 * Real Android automatic-network-time signal, read on every call (no caching: the system
 * setting can flip at runtime).
 *
 * Reads the GLOBAL `auto_time` flag by its string name.
 */
class AndroidAutoTimeProvider(private val context: Context) : AutoTimeProvider {

    override fun isAutoTime(): Boolean =
        try {
            // A missing setting throws and reads as false; any value other than 1 also counts as
            // off.
            Settings.Global.getInt(context.contentResolver, "auto_time") == 1
        } catch (ignore: Exception) {
            // Setting not readable → no trust.
            false
        }
}
