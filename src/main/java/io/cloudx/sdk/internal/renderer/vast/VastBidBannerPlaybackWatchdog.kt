/*
 * After the timeout, checks whether the banner is still alive and its playback still unresolved,
 * and if so reports a stall and destroys it.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay
import kotlin.time.Duration

internal suspend fun VastBidBanner.awaitPlaybackWatchdog(timeout: Duration) {
    delay(timeout)
    // If the banner was destroyed or playback ended during the delay, nothing is reported.
    if (destroyed || playbackTerminal) return

    rendererTelemetry.track(
        "renderer_render_failed",
        "post_load_failure",
        "io.cloudx.vast.media",
    )
    fireDisplayErrorBeacon()
    failAfterLoad("Inline VAST playback stalled.")
    destroy()
}
