package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The load, hold and show rules every full-screen format shares, on the main thread. Loads go
 * through the loader [sdkAdLoaderFactory] gives, else [adLoader]; a loaded ad is held until it is
 * shown or its deadline passes. A newer ad replaces the held one unless [cacheEnabledProvider]
 * allows holding several, which are then shown oldest first. A show is guarded: the network must
 * confirm the display within [showConfirmationTimeoutMs]; a show whose ad activity left the
 * foreground and never closed is closed after [stallGraceMs]; a failed show discards the ad when
 * [DeadAdClassifier] calls it dead, and keeps it for the next show otherwise.
 */
internal class FullscreenAdManager<W : FullscreenWrapper<E>, E>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val eventSelector: (E) -> FullscreenAdEvent?,
    private val errorSelector: (E) -> CloudXError?,
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val sdkAdLoaderFactory: (() -> AdLoader<W>?)? = null,
    private val maxConcurrentLoads: Int = 0,
    private val liveSettings: (() -> AdUnitLiveSettings?)? = null,
    private val hostActivityObserver: HostActivityObserver = ApplicationHostActivityObserver,
    private val stallGraceMs: Long = STALL_GRACE_MS,
) {
    /** A loaded ad, the loader that releases it, and the [job] that hears its events and waits out its deadline. */
    private inner class Held(val loaded: LoadedAd<W>, val loader: AdLoader<W>) {
        lateinit var job: Job
    }

    /** One show in progress; its flags are shared with the guards. */
    private class Show(val startedAtMs: Long) {
        val done = CompletableDeferred<Unit>()
        val displayed = CompletableDeferred<Unit>()
        val terminalHandled = Ref.BooleanRef()
        val impressed = Ref.BooleanRef()
        val shown = Ref.ObjectRef<TransferableFillWrapper?>()
        var watch: AutoCloseable? = null
        var stall: Job? = null

        /** True for the one terminal path (hide, failure, guard) that handles the show. */
        fun claimTerminal(): Boolean = !terminalHandled.element.also { terminalHandled.element = true }
    }

    val logger: CloudXLogger = CXLogger.forAdUnit(tag = tag, adUnitId = adUnitId)
    private val scope: CoroutineScope = ThreadUtils.createMainScope(tag)

    var listener: CloudXFullscreenAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null
    var expirationListener: CloudXAdExpirationListener? = null

    /** What [setExtraParameter] set; sent with each bid request. */
    val extraParameters: MutableMap<String, Any> = ConcurrentHashMap()

    private val held = ArrayDeque<Held>()
    private var showing: Held? = null
    private var show: Show? = null
    private var loadsInFlight = 0
    private var destroyed = false

    fun isAdReady(): Boolean = held.any { it.loaded.wrapper.isLatchedReady && it.loaded.wrapper.isAdapterReady }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun load() {
        if (destroyed) return
        if (liveSettings != null && liveSettings.invoke() == null) {
            listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("The config no longer has $adUnitId"))
            return
        }
        if (loadsInFlight >= maxConcurrentLoads.coerceAtLeast(1)) return logger.d("load: $loadsInFlight load(s) already running")
        loadsInFlight++
        val loader = sdkAdLoaderFactory?.invoke() ?: adLoader
        scope.launch {
            val result = loader.load(SystemClock.uptimeMillis(), null)
            loadsInFlight--
            when (result) {
                is CXResult.Failure -> {
                    logger.w("Load failed: ${result.error.formattedMessage}")
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
                is CXResult.Success -> hold(Held(result.value, loader))
            }
        }
    }

    private fun hold(entry: Held) {
        val loaded = entry.loaded
        if (!cacheEnabledProvider()) {
            while (held.isNotEmpty()) release(held.removeFirst(), "replaced")
        }
        // Undispatched, so no event of the ad is missed from here on.
        entry.job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            loaded.wrapper.deadline?.let { deadline -> launch { expiryTimer(deadline, this@FullscreenAdManager, loaded) } }
            loaded.wrapper.event.collect { onEvent(entry, it) }
        }
        held.addLast(entry)
        fillSourceNotifier.onFill(adUnitId, loaded.origin)
        listener?.onAdLoaded(loaded.ad)
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        val entry = if (destroyed || showing != null) null else held.removeFirstOrNull()
        if (entry == null) {
            val reason = if (showing != null) "Another ad of $adUnitId is showing" else "No ad of $adUnitId is loaded"
            listener?.onAdDisplayFailed(
                UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(reason),
            )
            return
        }
        val s = Show(SystemClock.uptimeMillis())
        showing = entry
        show = s
        val loaded = entry.loaded
        val showAd = loaded.ad.withPlacement(placement)
        s.watch = hostActivityObserver.watch(
            activity,
            { s.stall = scope.launch { armStallGrace(stallGraceMs, s.terminalHandled, this@FullscreenAdManager, loaded, s.done, showAd) } },
            { s.stall?.cancel() },
        )
        val showAction = FullscreenShowAction(
            s.done, s.terminalHandled, s.shown, s.impressed, scope, showConfirmationTimeoutMs, this, loaded, s.displayed, showAd,
        )
        showAction()
        scope.launch {
            loaded.wrapper.show(activity, placement, customData)
            s.done.await()
            s.watch?.close()
            s.stall?.cancel()
            if (show === s) {
                show = null
                showing = null
            }
            preload(preloadConfig.afterShow)
        }
    }

    private fun onEvent(entry: Held, wrapperEvent: E) {
        val current = show.takeIf { showing === entry }
        val error = errorSelector(wrapperEvent)
        if (error != null) {
            if (current != null && current.claimTerminal()) {
                onShowFailed(entry, current, eventSelector(wrapperEvent)?.ad ?: entry.loaded.ad, error)
            }
            return
        }
        when (val event = eventSelector(wrapperEvent) ?: return) {
            is FullscreenAdEvent.Show -> {
                current?.displayed?.complete(Unit)
                listener?.onAdDisplayed(event.ad)
            }
            is FullscreenAdEvent.Impression -> current?.impressed?.element = true
            is FullscreenAdEvent.RevenuePaid -> revenueListener?.onAdRevenuePaid(event.ad)
            is FullscreenAdEvent.Click -> listener?.onAdClicked(event.ad)
            is FullscreenAdEvent.Hide -> if (current != null && current.claimTerminal()) {
                destroyLastLoadedAd()
                listener?.onAdHidden(event.ad)
                current.done.complete(Unit)
            }
            // Errors are read through errorSelector above.
            is FullscreenAdEvent.Error -> Unit
        }
    }

    private fun onShowFailed(entry: Held, s: Show, ad: CloudXAd, error: CloudXError) {
        val loaded = entry.loaded
        recordShowFailure(loaded.telemetry, loaded.winningBidderWireName, error)
        val pastOwnDeadline = loaded.wrapper.deadline?.isExpired() == true
        showing = null
        when {
            error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED && pastOwnDeadline -> expire(entry, TelemetryMetric.AdExpired.Source.SHOW)
            DeadAdClassifier.isDeadAdError(error, pastOwnDeadline) -> release(entry, "dead_ad")
            // Still a good ad: first in line for the next show.
            else -> held.addFirst(entry)
        }
        listener?.onAdDisplayFailed(ad, error)
        s.done.complete(Unit)
    }

    /** Called by the expiry timer once [loadedAd]'s deadline passed while it was held. */
    fun onHeldAdExpired(loadedAd: LoadedAd<*>) {
        val entry = held.firstOrNull { it.loaded === loadedAd } ?: return
        held.remove(entry)
        expire(entry, TelemetryMetric.AdExpired.Source.HELD)
        preload(preloadConfig.afterExpiry)
    }

    private fun expire(entry: Held, source: TelemetryMetric.AdExpired.Source) {
        logger.i("The loaded ad expired (${source.name})")
        entry.loader.trackExpiry(entry.loaded.telemetry, source)
        release(entry, "expired")
        expirationListener?.onAdExpired(entry.loaded.ad)
    }

    /** Reports the shown ad's bid as lost: it expires unseen. */
    fun reportDeferredExpiryLoss(loadedAd: LoadedAd<*>) {
        (showing?.loader ?: adLoader).trackExpiryLoss(loadedAd.telemetry)
    }

    /** Releases the ad of the show in progress. */
    fun destroyLastLoadedAd(reason: String = "shown") {
        showing?.let { release(it, reason) }
        showing = null
    }

    /** Reports a failed show of the ad won by [winningBidderWireName] to telemetry. */
    fun recordShowFailure(telemetry: AdLoadTelemetry?, winningBidderWireName: String?, error: CloudXError) {
        logger.w("Show failed: ${error.formattedMessage}")
        val latencyMs = SystemClock.uptimeMillis() - (show?.startedAtMs ?: SystemClock.uptimeMillis())
        (showing?.loader ?: adLoader).recordBidderRenderFailure(winningBidderWireName ?: telemetry?.auction?.networkName, error, latencyMs)
    }

    private fun release(entry: Held, reason: String) {
        entry.job.cancel()
        entry.loaded.wrapper.trackDestroyed(reason)
        entry.loader.release(entry.loaded)
    }

    private fun preload(trigger: Boolean) {
        if (preloadConfig.enabled && trigger && held.size + loadsInFlight < preloadConfig.depth.coerceAtLeast(1)) load()
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        held.forEach { release(it, "destroyed") }
        held.clear()
        destroyLastLoadedAd("destroyed")
        show?.watch?.close()
        scope.cancel()
    }

    companion object {
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 10_000L
        const val STALL_GRACE_MS = 3_000L
    }
}

/** Marks [loadedAd]'s wrapper as the one on screen and arms the display-confirmation guard of the show. */
internal fun armShowTimeoutGuard(
    done: CompletableDeferred<Unit>,
    terminalHandled: Ref.BooleanRef,
    shown: Ref.ObjectRef<TransferableFillWrapper?>,
    impressed: Ref.BooleanRef,
    scope: CoroutineScope,
    showTimeoutMs: Long,
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    displayed: CompletableDeferred<Unit>,
    showAd: CloudXAd,
) {
    shown.element = loadedAd.wrapper as TransferableFillWrapper
    scope.launch { showTimeoutGuard(showTimeoutMs, terminalHandled, impressed, loadedAd, manager, showAd, done, displayed) }
}

/** Ends a show the network never closed: the ad is released and reported hidden. */
internal fun closeShow(
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    done: CompletableDeferred<Unit>,
    reason: String,
    snapshot: () -> CloudXAd,
) {
    manager.logger.i("Closing the ${loadedAd.ad.networkName} ad: $reason")
    manager.destroyLastLoadedAd(reason)
    manager.listener?.onAdHidden(snapshot())
    done.complete(Unit)
}
