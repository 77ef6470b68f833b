package io.cloudx.sdk.internal.initialization

/**
 * Distinguishes genuine network changes from the noise delivered to a registered
 * [android.net.ConnectivityManager] network callback.
 *
 * - [android.net.ConnectivityManager.registerDefaultNetworkCallback] also fires [onAvailable] for
 *   the network that was already the default when the callback is registered. [onAvailable] returns
 *   `true` only for a *different* network than the current snapshot.
 * - Callbacks also fire [onCapabilitiesChanged] routinely. [onCapabilitiesChanged] returns `true`
 *   only on the transition where the default network goes from not validated to *validated* — and
 *   only when the capability's network is still the current default, so a non-default network
 *   becoming validated is ignored.
 *
 * Pure state machine with no Android dependencies. The current-default and validated snapshots
 * are [Volatile].
 */
internal class NetworkChangeFilter<N : Any>(initial: N?, initialValidated: Boolean? = null) {

    @Volatile private var current: N? = initial

    // Whether the current default network is currently *validated*. `null` = unknown; only a
    // known unvalidated state followed by a validation event counts as the recovery edge.
    @Volatile private var validated: Boolean? = if (initial == null) null else initialValidated

    /** True only when [network] is genuinely different from the current default network. */
    fun onAvailable(network: N): Boolean {
        // Re-announcing the same network returns false and keeps its known validation state.
        if (network == current) return false
        current = network
        // New default network: its validation state is not yet known.
        validated = null
        return true
    }

    /**
     * True only on the recovery edge: the current default network becomes validated having been
     * known as not validated before. Capabilities for any other (non-default) network never count.
     */
    fun onCapabilitiesChanged(network: N, isValidated: Boolean): Boolean {
        // Checked before touching validated, so a non-default network never overwrites the
        // default's state.
        if (network != current) return false
        val previous = validated
        validated = isValidated
        // Only false→true counts. null→true is false because the start state was unknown, and
        // repeated true→true events after recovery also return false.
        return previous == false && isValidated
    }

    /** Clears the snapshot when the current default network is lost. */
    fun onLost(network: N) {
        // A late onLost for a network that is no longer the default is ignored, so it cannot clear
        // the newer default's snapshot.
        if (network == current) {
            current = null
            validated = null
        }
    }
}
