package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat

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
