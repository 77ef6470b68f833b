package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Which config fields a later config may change in session. Cold fields feed one-time setup
 * (adapter and mediator init data, account, country) and stay as the initial config had them;
 * every other field is hot.
 */
internal object ConfigFieldPolicy {

    /** [candidate] with its cold fields held to [initial] (a new network keeps its first init data). */
    fun pinCold(initial: Config, candidate: Config, firstSeenInitData: Map<AdNetwork, Bundle>): Config =
        candidate.copy(
            bidders = candidate.bidders.mapValues { (network, bidder) ->
                bidder.copy(initData = initial.bidders[network]?.initData ?: firstSeenInitData[network] ?: bidder.initData)
            },
            mediators = initial.mediators,
            accountName = initial.accountName,
            country = initial.country,
        )

    /**
     * The changed paths between two configs. Parts holding Bundles (which have no value equality)
     * are compared by their text form, which lists the Bundle contents.
     */
    fun diff(from: Config, to: Config): ConfigDiff {
        val hot = mutableListOf<String>()
        val cold = mutableListOf<String>()
        fun check(path: String, a: Any?, b: Any?, into: MutableList<String>) {
            if (a.toString() != b.toString()) into += path
        }
        check("auctionEndpointUrl", from.auctionEndpointUrl, to.auctionEndpointUrl, hot)
        check("deviceConfig", from.deviceConfig, to.deviceConfig, hot)
        (from.adUnits.keys + to.adUnits.keys).forEach { id -> check("adUnits.$id", from.adUnits[id], to.adUnits[id], hot) }
        (from.bidders.keys + to.bidders.keys).forEach { network ->
            val a = from.bidders[network]
            val b = to.bidders[network]
            check("bidders.${network.networkName}", a?.hotView(), b?.hotView(), hot)
            check("bidders.${network.networkName}.initData", a?.initData, b?.initData, cold)
        }
        check("metricsEndpointUrl", from.metricsEndpointUrl, to.metricsEndpointUrl, hot)
        check("sdkAdRevenueEndpointUrl", from.sdkAdRevenueEndpointUrl, to.sdkAdRevenueEndpointUrl, hot)
        check("arbiterEndpointUrl", from.arbiterEndpointUrl, to.arbiterEndpointUrl, hot)
        check("arbiterTimeoutMs", from.arbiterTimeoutMs, to.arbiterTimeoutMs, hot)
        check("neftaInitUrl", from.neftaInitUrl, to.neftaInitUrl, hot)
        check("core", from.coreConfigJson, to.coreConfigJson, hot)
        check("mediators", from.mediators, to.mediators, cold)
        check("accountName", from.accountName, to.accountName, cold)
        check("country", from.country, to.country, cold)
        return ConfigDiff(hotChanged = hot, coldChanged = cold)
    }
}
