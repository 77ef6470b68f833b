package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/** The ad format a loader serves; [name] is the format's wire and telemetry name. */
internal sealed class AdType(val name: String) {
    sealed class AdView(name: String) : AdType(name) {
        object Banner : AdView("BANNER")
        object MREC : AdView("MREC")
    }

    object Interstitial : AdType("INTERSTITIAL")
    object Rewarded : AdType("REWARDED")
    object AppOpen : AdType("APP_OPEN")
    object Native : AdType("NATIVE")
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = CloudXAdFormat.valueOf(name)

/** The slot size of an ad view format: the standard banner, or 300x250 for an MREC. */
internal val AdType.size: CloudXAdViewSize
    get() = if (this == AdType.AdView.MREC) CloudXAdViewSize(300, 250) else CloudXAdViewSize.standard
