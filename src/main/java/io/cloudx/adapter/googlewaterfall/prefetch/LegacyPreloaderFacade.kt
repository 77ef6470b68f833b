/*
 * Adapts GMA preloading to GmaPreloaderFacade. start turns a PreloadConfig into a
 * PreloadConfiguration and hands it, together with a callback, to the injected start function.
 * Availability checks, polling and destruction go straight to the other injected functions. The
 * callback stores each preload's extracted response in a concurrent map keyed by preload id before
 * it forwards the event, so latestResponse already shows the new fill when onAdPreloaded reaches
 * the listener.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import java.util.concurrent.ConcurrentHashMap

/**
 * GMA preloader facade: builds the preload configuration for a placement and delegates the
 * actual preloader calls to the supplied functions, keeping the latest fill per preload id.
 */
internal class LegacyPreloaderFacade(
    private val startFn: (preloadId: String, config: PreloadConfiguration, callback: PreloadCallbackV2) -> Boolean,
    private val isAdAvailableFn: (preloadId: String) -> Boolean,
    private val pollFn: (preloadId: String) -> Any?,
    private val destroyFn: (preloadId: String) -> Boolean,
    private val destroyAllFn: () -> Unit,
) : GmaPreloaderFacade {

    /** Latest fill per preload id; populated on preload, cleared when exhausted or destroyed. */
    private val responses = ConcurrentHashMap<String, AdapterResponseReader.ExtractedFill>()

    /**
     * Returns null if no preload has succeeded for the id, or if the preload has since been
     * exhausted or destroyed.
     */
    override fun latestResponse(preloadId: String): LoadedAdResponse? = responses[preloadId]

    override fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean {
        // The when is used as an expression and so must cover every PlacementType; each type picks
        // the request of its matching source.
        val adRequest: AdRequest = when (config.type) {
            PlacementType.Gam -> GamSource.request()
            PlacementType.AdMob -> AdMobSource.request()
        }
        val preloadConfig = PreloadConfiguration.Builder(config.adUnitId)
            .setAdRequest(adRequest)
            .setBufferSize(config.bufferSize)
            .build()
        // The result of startFn is returned unchanged, and the map is written only by the
        // callback.
        return startFn(
            preloadId,
            preloadConfig,
            object : PreloadCallbackV2() {
                override fun onAdFailedToPreload(preloadId: String, error: AdError) {
                    // The AdError reaches events only as a string of its code and message.
                    events.onAdFailedToPreload(preloadId, "code=${error.code} ${error.message}")
                }
                override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
                    // A newer preload for the same id overwrites the previous fill.
                    responses[preloadId] = AdapterResponseReader.extract(responseInfo)
                    events.onAdPreloaded(preloadId)
                }
                override fun onAdsExhausted(preloadId: String) {
                    responses.remove(preloadId)
                    events.onAdsExhausted(preloadId)
                }
            },
        )
    }

    override fun isAdAvailable(preloadId: String): Boolean = isAdAvailableFn(preloadId)

    override fun poll(preloadId: String): Any? = pollFn(preloadId)

    override fun destroy(preloadId: String): Boolean {
        // The entry is removed before destroyFn runs, so latestResponse returns null for the id
        // even if destroyFn returns false.
        responses.remove(preloadId)
        return destroyFn(preloadId)
    }

    override fun destroyAll() {
        // The whole map is cleared before destroyAllFn runs, so every preload id loses its stored
        // response.
        responses.clear()
        destroyAllFn()
    }
}
