/*
 * Reports the device's active network as "wifi", "cellular", "ethernet", "other" or "none",
 * querying ConnectivityManager again on every call. instance hands out a shared provider through
 * ContextSingleton.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.cloudx.sdk.internal.util.ContextSingleton

/** The current connection: "wifi", "cellular", "ethernet", "other" or "none"; read live on each call. */
internal class ConnectionInfoProvider(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    fun connectionType(): String {
        // runCatching turns any exception from the capability query into "none", the same result
        // as no service or no active network.
        val capabilities = runCatching {
            connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        }.getOrNull() ?: return "none"
        // Order matters here: a network that reports both Wi-Fi and cellular transports is
        // labelled "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    companion object {
        private val singleton = ContextSingleton { ConnectionInfoProvider(it) }
        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}
