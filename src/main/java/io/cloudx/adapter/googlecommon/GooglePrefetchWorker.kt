package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps one loaded ad ready per banner, MREC and native placement. Each placement's loader
 * runs one load at a time; a failure other than [LoadErrorKind.Fatal] is retried after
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

    fun start() {
        placements.forEach { placement ->
            @Suppress("UNCHECKED_CAST")
            val loader = loaderFactory(placement) as WaterfallAdLoader<Any>
            loaders[placement.adUnitId] = loader
            load(placement.adUnitId, loader)
        }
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
