package io.cloudx.sdk.internal.ads.coordinator

/**
 * When a full-screen ad unit loads on its own, with no load call of the app: after its shown ad
 * closes ([afterShow]) and after a held ad expires ([afterExpiry]), while fewer than [depth] ads
 * are held or loading. Nothing preloads unless [enabled].
 */
internal data class PreloadConfig(
    val enabled: Boolean,
    val afterShow: Boolean,
    val depth: Int,
    val afterExpiry: Boolean,
)
