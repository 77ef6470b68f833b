/*
 * Builds, once and on first use, a list of AdapterMetadata by probing each AdNetwork entry for a
 * class named after its adapter package prefix plus "MetadataProvider" and copying that provider's
 * version fields and extras. AdapterObjectLoader does the reflective lookup. A network is dropped
 * when it is AppLovin, has no prefix, loads to null, or loads to an object that is not a
 * CloudXAdapterMetadataProvider. Callers using the companion instance share one cached list.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/** Caches adapter-supplied metadata providers discovered on the classpath. */
class AdapterMetadataResolver {

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * The default lazy mode is synchronized, so concurrent first reads run discovery once; the
     * list keeps AdNetwork.entries order with at most one entry per network.
     */
    private val cachedMetadata: List<AdapterMetadata> by lazy {
        AdNetwork.entries.mapNotNull { network ->
            if (network == AdNetwork.AppLovin) return@mapNotNull null
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // No tracker is passed, so a failed load is only logged here and emits no telemetry
            // metric.
            val provider = AdapterObjectLoader
                .load("${prefix}MetadataProvider", logger) as? CloudXAdapterMetadataProvider
                ?: return@mapNotNull null
            logger.d(
                "Discovered adapter metadata: network=${network.networkName}, " +
                    "adapterVersion=${provider.adapterVersion}, " +
                    "networkSdkVersion=${provider.networkSdkVersion}, " +
                    "minimumSdkVersion=${provider.minimumSdkVersion}, " +
                    "minimumSdkVersionCode=${provider.minimumSdkVersionCode}, " +
                    "adapterApiVersion=${provider.adapterApiVersion}, " +
                    "extras=${provider.extras}"
            )
            AdapterMetadata(
                network,
                provider.adapterVersion,
                provider.networkSdkVersion,
                provider.minimumSdkVersion,
                provider.minimumSdkVersionCode,
                provider.adapterApiVersion,
                provider.extras,
            )
        }
    }

    /**
     * Linear scan of the cached list; the first call to this or resolve triggers discovery.
     */
    fun metadataFor(network: AdNetwork): AdapterMetadata? =
        cachedMetadata.firstOrNull { it.network == network }

    fun resolve(): List<AdapterMetadata> = cachedMetadata

    companion object {
        val instance: AdapterMetadataResolver by lazy { AdapterMetadataResolver() }
    }
}
