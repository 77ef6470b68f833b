package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

// Stall grace backstop: fires if the show gets wedged
internal suspend fun armStallGrace(
    stallMs: Long,
    terminalHandled: Ref.BooleanRef,
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    done: CompletableDeferred<Unit>,
    showAd: CloudXAd,
) {
    // If the show is not done within stallMs and no other terminal path handled it, report the
    // stall and close the show on the network's behalf.
    if (withTimeoutOrNull(stallMs) { done.await() } == null && !terminalHandled.element) {
        // Claimed before logging, telemetry and closing so the display-timeout guard and other
        // terminal paths skip this show.
        terminalHandled.element = true
        manager.logger.w("Ad activity left the foreground ${stallMs}ms ago with no hide from the network; closing the ad")
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.ShowStallRecovered(
                auction = loadedAd.telemetry?.auction,
                auctionPayload = loadedAd.telemetry?.auctionPayload.orEmpty(),
                bidPayload = loadedAd.telemetry?.bidPayload ?: (loadedAd.wrapper as TransferableFillWrapper).bidPayload,
                mediatorAttemptPayload = loadedAd.telemetry?.mediatorAttemptPayload.orEmpty(),
                stuckMs = stallMs,
            )
        )
        closeShow(manager, loadedAd, done, "show_stall") {
            // If reading the current ad snapshot throws, the ad originally shown is passed
            // instead.
            runCatching { (loadedAd.wrapper as TransferableFillWrapper).currentAdSnapshot }.getOrElse { showAd }
        }
    }
}
