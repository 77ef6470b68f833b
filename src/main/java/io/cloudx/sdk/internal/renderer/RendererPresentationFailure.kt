package io.cloudx.sdk.internal.renderer

/**
 * The cause a CloudX renderer gives a show it could not present: the renderer failed, not the ad,
 * so the ad is not discarded as dead.
 */
internal class RendererPresentationFailure(message: String) : Exception(message)
