package io.cloudx.sdk.internal.common

/** How much of a view is on screen, in percent of its area. */
internal data class ViewExposure(val exposedPercentage: Float)
