/*
 * Plays a VAST video inside a banner slot, driven by a main-thread coroutine scope. load starts a
 * network request; on success it hands the frame to the listener and samples the frame's on-screen
 * share every 250 ms, passing each sample to collectors built around this banner. Visibility
 * changes play or pause the player and re-arm a stall watchdog. Player events fire beacons, end
 * playback or fail the banner. destroy cancels the scope, which stops every job started here.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * A VAST video inline in a banner slot of [adViewSize]: it plays, without a close button, while
 * at least half of it is on screen, and gives its impression the first time it is. A playback
 * that makes no progress for [PLAYBACK_STALL_TIMEOUT] while visible fails the banner.
 */
internal class VastBidBanner(
    context: Context,
    adm: String,
    private val listener: CloudXAdViewAdapterListener,
    private val muted: Boolean,
    adViewSize: CloudXAdViewSize,
    internal val rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo?,
) : CloudXAdViewAdapter() {
    private val webView = VastWebView(context, rendererTelemetry)

    // The slot's view, which the exposure is measured on: a frame, sized by layout, around the player.
    private val frame = FrameLayout(context).apply { addView(webView, MATCH_PARENT, MATCH_PARENT) }
    private val playback = VastPlayback(context, adm, webView, rendererTelemetry)
    /**
     * Every job here runs in this scope: load, exposure sampling, play and the watchdog.
     */
    private val scope = ThreadUtils.createMainScope("VastBidBanner")
    private var watchdog: Job? = null
    private var play: Job? = null
    /**
     * This is the last visibility applied; it starts false, so the first visible report plays.
     */
    private var visible = false

    internal val mediaLease: VastMediaRequestHandler? get() = playback.mediaLease
    internal var destroyed = false
        private set
    /**
     * Set by "complete" or "error"; after that, visibility changes are ignored and the watchdog
     * stays off.
     */
    internal var playbackTerminal = false
        private set
    internal val impressionGate = ImpressionGate()

    init {
        val density = context.resources.displayMetrics.density
        // adViewSize is in dp; for example, 300x250 at density 2.0 gives a 600x500 px frame.
        frame.layoutParams = ViewGroup.LayoutParams((adViewSize.w * density).toInt(), (adViewSize.h * density).toInt())
        webView.onPlayerEvent = ::onPlayerEvent
    }

    override fun load(params: CloudXAdapterLoadParams) {
        scope.launch {
            // When the request may not start, the coroutine returns without calling the listener.
            if (!params.tryStartNetworkRequest()) return@launch
            when (val result = loadResult()) {
                is CXResult.Failure -> listener.onAdError(result.error)
                is CXResult.Success -> {
                    listener.onAdLoaded(frame)
                    // A separate job, so sampling keeps running after load finishes until destroy
                    // cancels the scope.
                    scope.launch { exposures().collect(VastBidBannerExposureCollector(VastBidBannerVisibilityCollector(this@VastBidBanner))) }
                }
            }
        }
    }

    /**
     * The inline player has no close or skip control.
     */
    internal suspend fun loadPipeline(): CXResult<Unit> = playback.load(muted, closable = false, skippable = false)

    /** The player's share on screen, measured every [EXPOSURE_INTERVAL_MS]. */
    private fun exposures() = flow {
        val rect = Rect()
        while (true) {
            val area = frame.width.toFloat() * frame.height
            val shown = frame.isShown && area > 0 && frame.getGlobalVisibleRect(rect)
            // With a 600x500 frame and a 600x250 visible rect, the sample is 50%. The area > 0
            // check keeps a frame with no size from dividing by zero.
            emit(ViewExposure(if (shown) rect.width() * rect.height() * 100f / area else 0f))
            delay(EXPOSURE_INTERVAL_MS)
        }
    }

    /** Plays while visible, with the stall watchdog armed; pauses otherwise. */
    internal fun updatePlaybackVisibility(visible: Boolean) {
        // A repeated value does nothing, so each sample does not relaunch play.
        if (visible == this.visible || playbackTerminal) return
        this.visible = visible
        play?.cancel()
        // Play waits for the player page and plays only if the page became ready.
        play = if (visible) scope.launch { if (playback.awaitPageReady()) webView.play() } else null
        if (!visible) webView.pause()
        armWatchdog()
    }

    private fun armWatchdog() {
        watchdog?.cancel()
        // A new job restarts the 10 s window, so each player event re-arms the watchdog and
        // progress keeps it from firing.
        watchdog = if (visible && !playbackTerminal) scope.launch { awaitPlaybackWatchdog(PLAYBACK_STALL_TIMEOUT) } else null
    }

    private fun onPlayerEvent(event: String) {
        when (event) {
            "click" -> if (playback.click()) listener.onAdClicked()
            "error" -> {
                // The flag is set before armWatchdog, so the watchdog is cancelled rather than
                // restarted.
                playbackTerminal = true
                armWatchdog()
                fireDisplayErrorBeacon()
                failAfterLoad("Inline VAST playback failed.")
            }
            else -> {
                // Each player event besides click and error fires its tracking URLs. "complete"
                // ends playback, so the re-arm that follows disarms the watchdog.
                playback.fireTracking(event)
                if (event == "complete") playbackTerminal = true
                armWatchdog()
            }
        }
    }

    /**
     * This reports code 405; playback requests the error URLs only for its first failure.
     */
    internal fun fireDisplayErrorBeacon() = playback.fireError(VastAd.ERROR_MEDIA_DISPLAY)

    internal fun failAfterLoad(message: String) {
        listener.onAdError(CloudXError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED, message))
    }

    override fun destroy() {
        destroyed = true
        scope.cancel()
        closeMediaLease()
        webView.destroy()
    }

    /** Gives the impression once, the first time the loaded banner is visible. */
    internal inner class ImpressionGate {
        private var fired = false

        fun onVisibilityChanged(visible: Boolean) {
            // Only the first visible report counts. Beacons and telemetry go out before the
            // listener hears of the impression.
            if (!visible || fired) return
            fired = true
            playback.fireImpression()
            rendererTelemetry.track("renderer_vast_impression")
            listener.onAdImpression()
        }
    }

    private companion object {
        val PLAYBACK_STALL_TIMEOUT = 10.seconds
        const val EXPOSURE_INTERVAL_MS = 250L
    }
}
