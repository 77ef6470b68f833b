/*
 * Reads the mobile operator's name from TelephonyManager as a WarmSignal value. One provider is
 * shared through ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal

/** The mobile network operator's name; "" on devices without telephony. */
internal class MobileCarrierProvider(private val context: Context) : WarmSignal<String>() {
    override fun read(): String =
        runCatching { context.getSystemService(TelephonyManager::class.java)?.networkOperatorName }.getOrNull().orEmpty()

    companion object {
        private val singleton = ContextSingleton { MobileCarrierProvider(it) }
        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
