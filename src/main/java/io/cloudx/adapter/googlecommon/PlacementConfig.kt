package io.cloudx.adapter.googlecommon

/** The ad formats a Google placement can be provisioned for. */
internal enum class PlacementFormat { Banner, Mrec, Native, Interstitial, Rewarded, AppOpen }

/** Which Google product serves a placement. */
internal enum class PlacementType { Gam, AdMob }

/** One provisioned Google placement: the ad unit, its format, product and how many ads to keep ready. */
internal data class PlacementConfig(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
    val bufferSize: Int,
)
