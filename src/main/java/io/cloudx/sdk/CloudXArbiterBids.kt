/*
 * Holds the internal bid kinds that the CloudXArbiterBid factories build. Each one fixes its
 * platform in the superclass call and passes its extras up unchanged.
 */
package io.cloudx.sdk

/* The bid kinds the CloudXArbiterBid factories build. */

internal class GamBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.GAM, extras = extras)

/**
 * Same fields as GamBid; only the platform differs.
 */
internal class AdMobBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.ADMOB, extras = extras)

/** [price] is a CPM. */
internal class PubMaticBid(
    val price: Double,
    val partnerName: String?,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.PUBMATIC, extras = extras)

/**
 * Revenue and precision come as given, with precision as a free string.
 */
internal class LevelPlayBid(
    val networkName: String,
    val revenue: Double,
    val precision: String,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.LEVELPLAY, extras = extras)

/**
 * The only kind that passes a platformName up, with USD revenue per impression and a
 * CloudXArbiterPrecision.
 */
internal class CustomBid(
    platformName: String,
    val networkName: String,
    val revenuePerImpressionUSD: Double,
    val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(platform = CloudXArbiterPlatform.CUSTOM, platformName = platformName, extras = extras)
