package io.cloudx.sdk

/** The ad formats the SDK serves. */
enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN }
