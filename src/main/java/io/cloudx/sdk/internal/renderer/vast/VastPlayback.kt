package io.cloudx.sdk.internal.renderer.vast

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * One VAST ad in its [webView], shared by the inline and the full-screen player: [load] parses the
 * markup, picks and fetches the media file and starts the player page, which plays once
 * [awaitPageReady]; the fire functions request the ad's beacons as the player reaches them.
 */
internal class VastPlayback(
    private val context: Context,
    private val adm: String,
    val webView: VastWebView,
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("VastPlayback")
    private var ad: VastAd? = null
    private var errorFired = false
    var mediaLease: VastMediaRequestHandler? = null
        private set

    /** Fails with the VAST error code in its message, after requesting the error URLs with it. */
    suspend fun load(muted: Boolean, closable: Boolean, skippable: Boolean): CXResult<Unit> {
        val ad = try {
            VastAd.parse(adm)
        } catch (e: Exception) {
            return fail(VastAd.ERROR_XML_PARSING, "The VAST markup does not parse: ${e.message}")
        }
        this.ad = ad
        val screen = context.resources.displayMetrics
        val bitrate = VastMediaFileSelector.bitrateForConnection(
            ConnectionType.of(ConnectionInfoProvider.instance(context).connectionType()),
        )
        val media = VastMediaFileSelector.select(ad.mediaFiles, screen.widthPixels, screen.heightPixels, bitrate)
            ?: return fail(VastAd.ERROR_NO_SUPPORTED_MEDIA, "The VAST ad has no playable media file")
        val lease = VastMediaRequestHandler(media).also { mediaLease = it }
        if (!withIOContext { lease.fetch() }) return fail(VastAd.ERROR_MEDIA_NOT_FOUND, "The VAST media file could not be fetched")
        webView.loadPlayer(lease, muted, closable, ad.skipOffsetMs.takeIf { skippable })
        webView.client?.endCardNavigationHandler = { url, _ -> open(url) }
        return Unit.toSuccess()
    }

    /** Waits for the player page; false, after the error URLs are requested, when it failed or did not load in time. */
    suspend fun awaitPageReady(): Boolean {
        val client = webView.client ?: return false
        val loaded = withTimeoutOrNull(PAGE_LOAD_TIMEOUT_MS) {
            combine(client.isPageLoaded, client.hasUnrecoverableError) { loaded, failed -> loaded && !failed }
                .first { it || client.hasUnrecoverableError.value }
        } == true
        if (!loaded) {
            logger.w(client.lastLoadError.value?.message ?: "The VAST player page did not load")
            fireError(VastAd.ERROR_MEDIA_DISPLAY)
        }
        return loaded
    }

    private fun fail(vastCode: Int, message: String): CXResult.Failure {
        logger.w(message)
        rendererTelemetry.track("renderer_render_failed", "load_failure", "io.cloudx.vast", vastCode)
        fireError(vastCode)
        return CloudXError(CloudXErrorCode.LOAD_FAILED, "VAST error $vastCode: $message").toFailure()
    }

    fun fireImpression() = fire(ad?.impressionUrls.orEmpty() + ad?.trackingUrls?.get("creativeView").orEmpty())

    /** The tracking URLs of player event [event] ("start", "firstQuartile", ..., "complete", "close"). */
    fun fireTracking(event: String) = fire(ad?.trackingUrls?.get(event).orEmpty())

    /** Requests the error URLs with [vastCode] for the ad's first failure; a later report of it requests none. */
    fun fireError(vastCode: Int) {
        if (errorFired) return
        errorFired = true
        fire(ad?.errorUrls.orEmpty().map { it.replace("[ERRORCODE]", vastCode.toString()) })
    }

    /**
     * A tap on the video: only after a real touch on the player are the click URLs requested and
     * the click-through opened; false when the tap is not taken as a click.
     */
    fun click(): Boolean {
        val ad = ad ?: return false
        if (!webView.touchTracker.wasTouched()) {
            rendererTelemetry.track("renderer_click_blocked", reason = "user_activation_required")
            return false
        }
        fire(ad.clickTrackingUrls)
        ad.clickThroughUrl?.let(RendererClickUrlPolicy::toExternalUrl)?.let(::open)
        return true
    }

    private fun open(url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        logger.w("No app opens the click-through", e)
        false
    }

    private fun fire(urls: List<String>) {
        urls.forEach { url ->
            beaconScope.launch {
                runCatching { CloudXHttpClient.instance.newCall(Request.Builder().url(url).build()).execute().close() }
                    .onFailure { logger.w("VAST beacon failed: $url", it) }
            }
        }
    }

    fun destroy() {
        mediaLease?.close()
        webView.destroy()
    }

    companion object {
        // Shorter than the full-screen show guard, so that a page which never loads is reported before the guard destroys it.
        private const val PAGE_LOAD_TIMEOUT_MS = 5_000L

        // Beacons outlive the ad that fires them, e.g. the close of a destroyed ad.
        private val beaconScope = ThreadUtils.createIOScope("VastBeacons")
    }
}
