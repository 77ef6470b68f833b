package io.cloudx.sdk

/**
 * Revenue data model that captures ad performance metrics.
 * 
 * This class contains comprehensive revenue information for ad analytics and monetization.
 * Use [builder] to create revenue data with required and optional fields.
 * 
 */
class CloudXRevenueData private constructor(
    /** The advertising platform or SSP identifier. */
    val platform: CloudXRevenuePlatform,
    /** Revenue amount as a double value. */
    val revenue: Double,
    /** Currency code (e.g., "USD", "EUR"). */
    val currencyCode: String?,
    /** Ad format identifier. */
    val adFormat: String,
    /** Revenue precision or accuracy indicator. */
    val precision: CloudXRevenuePrecision?,
    /** Name of the ad network that served the ad. */
    val networkName: String?,
    /** CloudX ad unit identifier. */
    val adUnitId: String?,
    /** Third-party ad placement identifier. */
    val thirdPartyAdPlacementId: String?,
    /** Creative identifier for the ad. */
    val creativeId: String?,
    /** Network-specific placement identifier. */
    val networkPlacement: String?,
    /** Country code where the ad was served. */
    val countryCode: String?,
    /** User segment identifier for targeting. */
    val userSegment: String?,
) {
    /**
     * Builder class for creating [CloudXRevenueData] instances.
     */
    class Builder(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        /**
         * Optional fields start null and stay null unless their setter is called; each setter also
         * accepts null to clear a value.
         */
        private var currencyCode: String? = null
        private var precision: CloudXRevenuePrecision? = null
        private var networkName: String? = null
        private var adUnitId: String? = null
        private var thirdPartyAdPlacementId: String? = null
        private var creativeId: String? = null
        private var networkPlacement: String? = null
        private var countryCode: String? = null
        private var userSegment: String? = null

        /**
         * Setters return this builder, so calls chain; calling a setter again overwrites the
         * earlier value.
         */
        fun currencyCode(value: String?) = apply { currencyCode = value }
        fun precision(value: CloudXRevenuePrecision?) = apply { precision = value }
        fun networkName(value: String?) = apply { networkName = value }
        fun adUnitId(value: String?) = apply { adUnitId = value }
        fun thirdPartyAdPlacementId(value: String?) = apply { thirdPartyAdPlacementId = value }
        fun creativeId(value: String?) = apply { creativeId = value }
        fun networkPlacement(value: String?) = apply { networkPlacement = value }
        fun countryCode(value: String?) = apply { countryCode = value }
        fun userSegment(value: String?) = apply { userSegment = value }

        /**
         * NaN and both infinities become 0.0; for example, a revenue of 0.0/0.0 is stored as 0.0.
         * Finite values, including negatives, pass through unchanged.
         */
        private fun Double.finiteOrZero() = if (isFinite()) this else 0.0

        /**
         * Current builder values are copied into read-only properties, so later setter calls never
         * change instances already built.
         */
        fun build(): CloudXRevenueData {
            return CloudXRevenueData(
                platform = platform,
                revenue = revenue.finiteOrZero(),
                currencyCode = currencyCode,
                adFormat = adFormat,
                precision = precision,
                networkName = networkName,
                adUnitId = adUnitId,
                thirdPartyAdPlacementId = thirdPartyAdPlacementId,
                creativeId = creativeId,
                networkPlacement = networkPlacement,
                countryCode = countryCode,
                userSegment = userSegment
            )
        }
    }

    companion object {
        /**
         * Lets Java callers write CloudXRevenueData.builder(...) without going through Companion.
         */
        @JvmStatic
        fun builder(
            platform: CloudXRevenuePlatform,
            revenue: Double,
            adFormat: String
        ): Builder = Builder(platform, revenue, adFormat)
    }
}
