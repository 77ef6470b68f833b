/*
 * Creates arbiter auction bids for several ad platforms; the constructor is internal, so callers
 * go through the companion factories. Each factory cleans its inputs, then builds the matching bid
 * subclass. Blank network names fall back to a platform default, plain revenue values that are not
 * finite become 0.0, and manual prices must pass a check. The CloudX factory reads its revenue and
 * payload strings from an ad's values map. Every factory passes its extras map through
 * sanitizeExtras.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import java.util.UUID
import kotlin.math.abs

/**
 * Bid that can be raced in the CloudX arbiter auction.
 *
 * Construct via the companion factories.
 */
public abstract class CloudXArbiterBid internal constructor(
    public val id: String = UUID.randomUUID().toString(),
    public val platform: CloudXArbiterPlatform,
    public val platformName: String = platform.name,
    public val extras: Map<String, String>
) {

    public companion object {

        /**
         * These names serve both as parameter defaults and as fallbacks when a caller passes a
         * blank name.
         */
        private const val DEFAULT_ADMOB_NETWORK_NAME = "admob"
        private const val DEFAULT_GAM_NETWORK_NAME = "gam"

        /**
         * NaN fails the comparison because abs(NaN) <= MAX_VALUE is false, so NaN and both
         * infinities become 0.0, while finite negatives such as -2.5 pass through unchanged.
         */
        private fun Double.finiteOrZero(): Double =
            if (abs(this) <= Double.MAX_VALUE) this else 0.0

        /**
         * Keeps the manual price only when the ad unit id is non-blank and the price
         * is finite and non-negative; logs why it was dropped otherwise.
         */
        private fun validatedManualPrice(
            factory: String,
            adUnitId: String,
            manualRevenuePerImpressionUSD: Double?
        ): Double? {
            // A blank ad unit id always drops the manual price, even a valid one such as 0.5.
            val blank = adUnitId.isBlank()
            if (blank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory adUnitId is blank, dropping any manual price; this bid cannot be priced locally or validated by the server"
                )
            }
            // For example, a non-blank id with -1.0, NaN or Infinity gives null, while 0.0 is
            // kept.
            val manualPrice = manualRevenuePerImpressionUSD?.takeIf { value ->
                !blank && value.isFinite() && value >= 0.0
            }
            // The !blank guard stops a second warning when the blank-id warning has already
            // explained why the price was dropped.
            if (manualRevenuePerImpressionUSD != null && manualPrice == null && !blank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$factory manualRevenuePerImpressionUSD must be finite and non-negative, ignoring $manualRevenuePerImpressionUSD"
                )
            }
            return manualPrice
        }

        /**
         * A null manual price is still accepted here, and the bid is then priced from elsewhere
         * during a plaintext comparison.
         */
        @JvmStatic
        @JvmOverloads
        public fun gam(
            adUnitId: String,
            networkName: String = DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            // A name of "   " resolves to "gam", so the bid never carries an empty network name.
            val resolvedName = networkName.ifBlank { DEFAULT_GAM_NETWORK_NAME }
            val manualPrice = validatedManualPrice("gam", adUnitId, manualRevenuePerImpressionUSD)
            return GamBid(
                adUnitId = adUnitId,
                networkName = resolvedName,
                manualRevenuePerImpressionUSD = manualPrice,
                extras = sanitizeExtras(extras)
            )
        }

        /**
         * This factory follows the same steps as gam, with its own default name and log label.
         */
        @JvmStatic
        @JvmOverloads
        public fun adMob(
            adUnitId: String,
            networkName: String = DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            val resolvedName = networkName.ifBlank { DEFAULT_ADMOB_NETWORK_NAME }
            val manualPrice = validatedManualPrice("adMob", adUnitId, manualRevenuePerImpressionUSD)
            return AdMobBid(
                adUnitId = adUnitId,
                networkName = resolvedName,
                manualRevenuePerImpressionUSD = manualPrice,
                extras = sanitizeExtras(extras)
            )
        }

        @JvmStatic
        @JvmOverloads
        public fun pubmatic(
            price: Double,
            partnerName: String? = null,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid {
            // A blank partner name is stored as null rather than as whitespace, and the price is
            // still treated as CPM.
            val resolvedPartnerName = partnerName?.takeIf { it.isNotBlank() }
            return PubMaticBid(
                price = price.finiteOrZero(),
                partnerName = resolvedPartnerName,
                extras = sanitizeExtras(extras)
            )
        }

        /**
         * Only revenue is forced to be finite here; networkName and precision are stored exactly
         * as given, even when blank.
         */
        @JvmStatic
        @JvmOverloads
        public fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid = LevelPlayBid(
            networkName = networkName,
            revenue = revenue.finiteOrZero(),
            precision = precision,
            extras = sanitizeExtras(extras)
        )

        /**
         * The platform name is passed through without any blank check, unlike the gam and adMob
         * defaults.
         */
        @JvmStatic
        @JvmOverloads
        public fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String> = emptyMap()
        ): CloudXArbiterBid = CustomBid(
            platformName = platformName,
            networkName = networkName,
            revenuePerImpressionUSD = revenuePerImpressionUSD.finiteOrZero(),
            precision = precision,
            extras = sanitizeExtras(extras)
        )

        /**
         * This one-argument overload lets Java callers omit extras; it delegates with an empty
         * map.
         */
        @JvmStatic
        public fun cloudX(ad: CloudXAd): CloudXArbiterBid = cloudX(ad, emptyMap())

        /**
         * If auction_payload or bid_payload is missing, it becomes an empty string, while a
         * missing arbiter payload stays null.
         */
        @JvmStatic
        public fun cloudX(
            ad: CloudXAd,
            extras: Map<String, String>
        ): CloudXArbiterBid = CXArbiterBid(
            adUnitId = ad.adUnitId,
            networkName = ad.networkName,
            placement = ad.networkPlacement,
            revenue = ad.revenue,
            auctionPayloadPEM = ad.adValues["auction_payload"] as String? ?: "",
            bidPayloadPEM = ad.adValues["bid_payload"] as String? ?: "",
            arbiterAuctionPayloadPEM = ad.adValues["arbiter_auction_payload"] as String?,
            arbiterBidPayloadPEM = ad.adValues["arbiter_bid_payload"] as String?,
            extras = sanitizeExtras(extras)
        )

        // Drops entries with null or blank keys and null values (possible from Java callers).
        @Suppress("SENSELESS_COMPARISON")
        private fun sanitizeExtras(extras: Map<String, String>): Map<String, String> =
            extras.entries.mapNotNull { (key, value) ->
                if (key != null && value != null && key.isNotBlank()) key to value else null
            }.toMap()
    }
}
