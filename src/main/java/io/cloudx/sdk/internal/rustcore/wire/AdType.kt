/*
 * Pairs each ad type with its uppercase string code.
 */
package io.cloudx.sdk.internal.rustcore.wire

internal enum class AdType(val code: String) {
    Banner("BANNER"),
    Mrec("MREC"),
    Interstitial("INTERSTITIAL"),
    Rewarded("REWARDED"),
    AppOpen("APP_OPEN"),
    Native("NATIVE");
}

/**
 * Shared array, since values() copies anew per call.
 */
internal val adTypeValues = AdType.values()
