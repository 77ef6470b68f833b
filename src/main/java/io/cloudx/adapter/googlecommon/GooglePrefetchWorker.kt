package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps one loaded ad ready per banner, MREC and native placement, handed out by [acquireForLoad].
 * Each placement's loader runs one load at a time; a failure other than [LoadErrorKind.Fatal] is retried after
 * [retryDelayMs]. Loaders are paused in the background and resumed in the foreground.
 */
internal class GooglePrefetchWorker(
    private val placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    private val loaderFactory: (PlacementConfig) -> WaterfallAdLoader<*>,
    private val retryDelayMs: Long = 30_000L,
) {
    private val loaders = mutableMapOf<String, WaterfallAdLoader<*>>()
    private val ready = mutableMapOf<String, Any>()
    private var stopped = false

    fun start() = placements.forEach(::startPlacement)

    private fun startPlacement(placement: PlacementConfig) {
        @Suppress("UNCHECKED_CAST")
        val loader = loaderFactory(placement) as WaterfallAdLoader<Any>
        loaders[placement.adUnitId] = loader
        load(placement.adUnitId, loader)
    }

    fun hasAdUnit(adUnitId: String): Boolean = placements.any { it.adUnitId == adUnitId }

    /**
     * Hands the ready ad of [adUnitId] over to the caller when it is a [cls], or null. The served
     * ad's loader lets go of it, and a new loader prefetches the next one.
     */
    fun <T> acquireForLoad(adUnitId: String, cls: Class<T>): T? {
        val ad = ready[adUnitId]?.takeIf(cls::isInstance) ?: return null
        ready.remove(adUnitId)
        loaders.remove(adUnitId)?.detachForServe()
        if (!stopped) placements.firstOrNull { it.adUnitId == adUnitId }?.let(::startPlacement)
        return cls.cast(ad)
    }

    private fun load(adUnitId: String, loader: WaterfallAdLoader<Any>) {
        if (stopped) return
        loader.load(object : AdLoadCallbacks<Any> {
            override fun onLoaded(loader: WaterfallAdLoader<Any>, ad: Any, response: LoadedAdResponse) {
                logger.d("[$adUnitId] prefetched (${response.winnerSourceName})")
                ready[adUnitId] = ad
            }

            override fun onFailed(loader: WaterfallAdLoader<Any>, kind: LoadErrorKind, response: LoadedAdResponse) {
                logger.w("[$adUnitId] prefetch failed: $kind")
                if (kind == LoadErrorKind.Fatal || stopped) return
                scope.launch {
                    delay(retryDelayMs)
                    load(adUnitId, loader)
                }
            }
        })
    }

    fun onForeground() = loaders.values.forEach { it.resume() }

    fun onBackground() = loaders.values.forEach { it.pause() }

    fun shutdown() {
        stopped = true
        scope.cancel()
        loaders.values.forEach { runCatching { it.destroy() } }
        loaders.clear()
        ready.clear()
    }
}
