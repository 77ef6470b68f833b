package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXRevenuePrecision

/** What an impression actually earned, as its network reported it: USD per impression and how exact that is. */
internal data class RealizedRevenue(val revenue: Double, val precision: CloudXRevenuePrecision)

/**
 * The revenue of an adapter's paid-impression extras (`valueMicros`, `precisionType` as Google's
 * 0 unknown, 1 estimated, 2 publisher provided, 3 precise); null when they carry none.
 */
internal fun Bundle?.toRealizedRevenue(): RealizedRevenue? {
    if (this == null || !containsKey("valueMicros")) return null
    val precision = when (getInt("precisionType")) {
        1 -> CloudXRevenuePrecision.ESTIMATED
        2 -> CloudXRevenuePrecision.PUBLISHER_DEFINED
        3 -> CloudXRevenuePrecision.EXACT
        else -> CloudXRevenuePrecision.UNKNOWN
    }
    return RealizedRevenue(getLong("valueMicros") / 1_000_000.0, precision)
}

/** The ad as shown at [placement]. */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = (this as? CXAd)?.copy(placement = placement) ?: this

/** The ad with the revenue its impression realized; unchanged while none is known. */
internal fun CloudXAd.withRealizedRevenue(realized: RealizedRevenue?): CloudXAd =
    if (realized == null) this
    else (this as? CXAd)?.copy(revenue = realized.revenue, revenuePrecision = realized.precision.name.lowercase()) ?: this

/** The ad reported with an error when no ad of the ad unit was loaded. */
internal fun UnloadedErrorCloudXAd(
    format: CloudXAdFormat,
    cloudXAdUnitId: String,
    placement: String?,
    mediatorName: String? = null,
): CloudXAd = CXAd(
    adUnitId = cloudXAdUnitId,
    networkName = "",
    networkPlacement = null,
    revenue = 0.0,
    revenuePrecision = CloudXRevenuePrecision.UNKNOWN.name.lowercase(),
    adValues = emptyMap(),
    adFormat = format,
    placement = placement,
    mediatorName = mediatorName,
)
