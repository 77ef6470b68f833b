/*
 * Passes each visibility flag to the banner, updating playback visibility first and then the
 * impression gate.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.FlowCollector

internal class VastBidBannerVisibilityCollector(
    private val banner: VastBidBanner,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        banner.updatePlaybackVisibility(value)
        banner.impressionGate.onVisibilityChanged(value)
    }
}
