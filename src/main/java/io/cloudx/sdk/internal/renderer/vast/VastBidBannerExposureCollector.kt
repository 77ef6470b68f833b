package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure

import kotlinx.coroutines.flow.FlowCollector

internal class VastBidBannerExposureCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<ViewExposure> {
    /**
     * 49.9 emits false and exactly 50 emits true; every update is forwarded, repeats included.
     */
    override suspend fun emit(value: ViewExposure) {
        // Visible once at least half of the view is exposed.
        downstream.emit(value.exposedPercentage >= 50f)
    }
}
