package io.cloudx.sdk.internal

/**
 * The ad networks the SDK knows by name: bidders in the config and the bids they return.
 * [networkName] is the name the config and the bids carry.
 */
enum class AdNetwork(val networkName: String) {
    CloudX("CloudX"),
    GoogleWaterfall("GoogleWaterfall"),
    AppLovin("AppLovin"),
    AppLovinWaterfall("AppLovinWaterfall");

    companion object {
        /** The network for a config or bid name (case-insensitive), or null when unknown. */
        fun fromNetworkName(name: String?): AdNetwork? =
            entries.firstOrNull { it.networkName.equals(name, ignoreCase = true) }
    }
}

/**
 * Package prefix (with its trailing dot) under which the network's adapter classes live, e.g.
 * "io.cloudx.adapter.googlewaterfall."; null for CloudX, whose renderer is built in.
 */
internal fun AdNetwork.toAdapterPackagePrefix(): String? =
    if (this == AdNetwork.CloudX) null else "io.cloudx.adapter.${networkName.lowercase()}."
