/*
 * Defines the events that cut an init retry wait short, and their system implementation.
 * SystemRetryTriggers listens to default-network callbacks, where NetworkChangeFilter decides
 * which availability or validation changes count. It also listens to app lifecycle events,
 * filtered by ForegroundFilter. start registers both listeners, and stop unregisters whichever are
 * set and clears the fields.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.util.ThreadUtils

/** Events that make a waiting init retry run at once. */
internal interface RetryTriggers {
    /** Calls [onTrigger] on every trigger until [stop]. */
    fun start(onTrigger: () -> Unit)

    fun stop()
}

/**
 * Triggers on a genuine change of the default network ([NetworkChangeFilter]) and on the app
 * coming to the foreground ([ForegroundFilter]).
 */
internal class SystemRetryTriggers(context: Context) : RetryTriggers {

    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var foregroundObserver: LifecycleEventObserver? = null

    override fun start(onTrigger: () -> Unit) {
        // The filter is seeded with the current default network and its validated flag. Both are
        // null when there is no connectivity service or no active network.
        val networks = NetworkChangeFilter(
            connectivity?.activeNetwork,
            connectivity?.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }?.isValidated(),
        )
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (networks.onAvailable(network)) onTrigger()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (networks.onCapabilitiesChanged(network, capabilities.isValidated())) onTrigger()
            }

            // onLost only updates the filter and never triggers.
            override fun onLost(network: Network) = networks.onLost(network)
        }
        networkCallback = callback
        // A failed registration is swallowed, which leaves only the foreground trigger working.
        runCatching { connectivity?.registerDefaultNetworkCallback(callback) }

        val foreground = ForegroundFilter()
        val observer = LifecycleEventObserver { _, event -> if (foreground.isTrigger(event)) onTrigger() }
        foregroundObserver = observer
        // Lifecycle observers are added on the main thread.
        ThreadUtils.runOnMain { foreground.registering { AppForeground.addObserver(observer) } }
    }

    override fun stop() {
        networkCallback?.let { runCatching { connectivity?.unregisterNetworkCallback(it) } }
        networkCallback = null
        // Removal is posted to the main thread, matching where the observer was added.
        foregroundObserver?.let { ThreadUtils.runOnMain { AppForeground.removeObserver(it) } }
        foregroundObserver = null
    }

    private fun NetworkCapabilities.isValidated(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
