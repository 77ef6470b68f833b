package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * The ad unit as the current config has it when a load starts; [configPayload] names that config
 * (its revision hash) in the load's telemetry.
 */
internal class AuctionLoadSnapshot(
    val adUnitName: String,
    val configPayload: String,
) {
    companion object {
        /** Fails when the current config has no ad unit [adUnitId] of the format [adType]. */
        fun from(configStore: ConfigStore, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> {
            val snapshot = configStore.current
            val adUnit = snapshot.config.adUnits[adUnitId]
            val sameFormat = when (adUnit) {
                null -> false
                is Config.AdUnit.AdView -> adType is AdType.AdView
                is Config.AdUnit.Interstitial -> adType == AdType.Interstitial
                is Config.AdUnit.Rewarded -> adType == AdType.Rewarded
                is Config.AdUnit.AppOpen -> adType == AdType.AppOpen
                is Config.AdUnit.Native -> adType == AdType.Native
            }
            if (adUnit == null || !sameFormat) {
                return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure("No ${adType.name} ad unit '$adUnitId' in the config")
            }
            return AuctionLoadSnapshot(adUnit.name, snapshot.revision?.hash.orEmpty()).toSuccess()
        }
    }
}
