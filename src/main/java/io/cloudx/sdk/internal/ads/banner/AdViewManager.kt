package io.cloudx.sdk.internal.ads.banner

import android.os.SystemClock
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads a banner ad unit's ads through [adLoader] and shows each in the container [adViewContainer],
 * replacing the one before. Unless auto refresh is off, the next load starts once the ad has been
 * visible ([isAdVisible]) for the ad unit's refresh rate without a pause: hiding the view, or an
 * expanded ad, starts the interval again. Lifecycle steps run one at a time on the main thread.
 * The refresh settings are read live through their providers; the fixed values, the telemetry
 * tracker, optimistic loading, fill transfer and the response mode are not used by this manager.
 */
internal class AdViewManager(
    private val adUnitId: String,
    adType: AdType,
    private val adLoader: AdLoader<AdViewWrapper>,
    private val isAdVisible: StateFlow<Boolean>,
    defaultRefreshRateSeconds: Int,
    private val defaultRefreshRateSecondsProvider: () -> Int,
    autoRefreshDisabled: Boolean,
    private val autoRefreshDisabledProvider: () -> Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    optimisticLoadingEnabled: () -> Boolean,
    allowFillTransfer: Boolean,
    allowFillTransferProvider: () -> Boolean,
    private val fillSourceNotifier: FillSourceNotifier,
    bannerResponseModeReader: () -> AdUnitLiveSettings?,
    private val adViewContainer: CXAdViewContainer,
    private val autoRefreshStoppedAtStart: () -> Boolean,
) {
    var listener: CloudXAdViewListener? = null

    private val logger = CXLogger.forAdUnit(tag = "AdViewManager", adUnitId = adUnitId)
    private val scope = ThreadUtils.createMainScope("AdViewManager")
    private val executor = SerialLifecycleExecutor(ThreadUtils::runOnMain) { logger.e("Lifecycle step failed", it) }
    private val refreshRequests = AutoRefreshRequests()
    private val refreshSuspended = MutableStateFlow(false)
    private var shown: LoadedAd<AdViewWrapper>? = null
    private var loadJob: Job? = null
    private var eventsJob: Job? = null
    private var refreshStopped = false
    private var destroyed = false

    /** Loads an ad now, unless one is loading; the first load reads whether refresh starts stopped. */
    fun load() = executor.execute {
        if (destroyed || loadJob?.isActive == true) return@execute
        if (shown == null && autoRefreshStoppedAtStart()) refreshStopped = true
        loadJob = scope.launch {
            val result = adLoader.load(SystemClock.uptimeMillis(), null)
            executor.execute { onLoaded(result) }
        }
    }

    fun destroy() = executor.execute {
        if (destroyed) return@execute
        destroyed = true
        refreshRequests.submit(start = false) { scope.launch {} }
        loadJob?.cancel()
        release("destroy")
        scope.cancel()
        listener = null
    }

    private fun onLoaded(result: CXResult<LoadedAd<AdViewWrapper>>) {
        if (destroyed) {
            (result as? CXResult.Success)?.let { adLoader.release(it.value) }
            return
        }
        when (result) {
            is CXResult.Failure -> {
                logger.w("Load failed: ${result.error.formattedMessage}")
                listener?.onAdLoadFailed(adUnitId, result.error)
            }
            is CXResult.Success -> show(result.value)
        }
        scheduleRefresh()
    }

    private fun show(loaded: LoadedAd<AdViewWrapper>) {
        release("refresh")
        shown = loaded
        val wrapper = loaded.wrapper
        wrapper.rebindAdViewContainer(adViewContainer)
        refreshSuspended.value = false
        wrapper.setRefreshSuspensionListener { refreshSuspended.value = it }
        eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            launch {
                isAdVisible.first { it }
                wrapper.onVisibleInAdViewContainer()
            }
            wrapper.event.collect { event ->
                when (event) {
                    is AdViewWrapperEvent.Click -> listener?.onAdClicked(event.ad)
                    is AdViewWrapperEvent.Expanded -> listener?.onAdExpanded(event.ad)
                    is AdViewWrapperEvent.Collapsed -> listener?.onAdCollapsed(event.ad)
                    is AdViewWrapperEvent.Error -> logger.w("Shown ad failed: ${event.error.formattedMessage}")
                    else -> Unit
                }
            }
        }
        wrapper.attachToAdViewContainer()
        fillSourceNotifier.onFill(adUnitId, loaded.origin)
        listener?.onAdLoaded(loaded.ad)
    }

    /** Destroys the shown ad, which takes its view out of the container. */
    private fun release(reason: String) {
        val previous = shown ?: return
        shown = null
        eventsJob?.cancel()
        previous.wrapper.setRefreshSuspensionListener(null)
        previous.wrapper.trackDestroyed(reason)
        adLoader.release(previous)
    }

    private fun scheduleRefresh() {
        val intervalMs = defaultRefreshRateSecondsProvider() * 1000L
        if (destroyed || refreshStopped || autoRefreshDisabledProvider() || intervalMs <= 0) return
        val canRefresh = combine(isAdVisible, refreshSuspended) { visible, suspended -> visible && !suspended }
        refreshRequests.submit(start = true) { id ->
            scope.launch {
                // Only uninterrupted time on screen counts.
                do {
                    canRefresh.first { it }
                } while (withTimeoutOrNull(intervalMs) { canRefresh.first { !it } } != null)
                if (refreshRequests.isLatest(id)) load()
            }
        }
    }
}
