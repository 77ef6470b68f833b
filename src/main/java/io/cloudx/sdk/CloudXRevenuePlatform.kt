package io.cloudx.sdk

/** The platform or SSP whose impression a [CloudXRevenueData] reports. */
enum class CloudXRevenuePlatform { APPLOVIN, LEVELPLAY, ADMOB, GAM, PUBMATIC, CUSTOM }

/** How exact a reported revenue is. */
enum class CloudXRevenuePrecision { EXACT, ESTIMATED, PUBLISHER_DEFINED, UNKNOWN }
