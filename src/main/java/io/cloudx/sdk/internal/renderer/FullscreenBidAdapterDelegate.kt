package io.cloudx.sdk.internal.renderer

import android.app.Activity
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * The state a renderer's full-screen adapter keeps over its [engine]: whether an ad is loaded and
 * still within [ttl] ms of its bid's receipt (when [deadlineEnforced]), and whether the last load
 * or show reached a terminal callback; an engine destroyed before that is tracked as [leakEvent].
 */
internal class FullscreenBidAdapterDelegate(
    private val tracker: RendererTelemetry,
    private val engine: FullscreenAd,
    private val leakEvent: String,
    private val ttl: Long,
    private val timeProviderService: TimeProviderService,
    private val bidReceivedAtElapsedRealtime: Long?,
    private val deadlineEnforced: () -> Boolean,
    private val nativeAdTelemetry: RendererTelemetry?,
) {
    private var adLoaded = false
    private var terminalPending = false

    fun markTerminalDelivered() {
        terminalPending = false
    }

    fun markAdLoaded() {
        adLoaded = true
    }

    fun clearAdLoaded() {
        adLoaded = false
    }

    fun load() {
        terminalPending = true
        engine.load()
    }

    /** Shows the loaded ad; the reason when it can't, or null when the engine took the show. */
    fun show(activity: Activity): Throwable? {
        if (!adLoaded) return IllegalStateException("No VAST ad is loaded")
        if (isExpired()) return IllegalStateException("The VAST ad expired")
        terminalPending = true
        engine.show(activity)
        return null
    }

    fun isAdReady(): Boolean = adLoaded && !isExpired()

    fun destroy() {
        if (terminalPending) (nativeAdTelemetry ?: tracker).track(leakEvent)
        adLoaded = false
        engine.destroy()
    }

    private fun isExpired(): Boolean {
        val receivedAt = bidReceivedAtElapsedRealtime ?: return false
        return deadlineEnforced() && timeProviderService.elapsedRealtime() - receivedAt > ttl
    }
}
