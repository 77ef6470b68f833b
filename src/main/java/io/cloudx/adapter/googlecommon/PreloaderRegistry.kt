package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger

/**
 * Keeps Google's preloaders running for the full-screen placements: each placement whose format
 * has a facade is started under its ad unit id, which is also the key [pollForShow] takes.
 */
internal class PreloaderRegistry(
    private val facades: Map<PlacementFormat, GmaPreloaderFacade>,
    private val logger: CloudXLogger,
) {
    private val started = mutableMapOf<String, GmaPreloaderFacade>()

    @Synchronized
    fun startAll(placements: List<PlacementConfig>) {
        placements.forEach { placement ->
            val facade = facades[placement.format] ?: return@forEach
            val id = placement.adUnitId
            val events = object : PreloadEvents {
                override fun onAdPreloaded(preloadId: String) = logger.d("[$preloadId] preloaded")
                override fun onAdFailedToPreload(preloadId: String, message: String) =
                    logger.w("[$preloadId] preload failed: $message")
                override fun onAdsExhausted(preloadId: String) = logger.d("[$preloadId] buffer exhausted")
            }
            if (facade.start(id, PreloadConfig(id, placement.type, placement.bufferSize), events)) {
                started[id] = facade
            } else {
                logger.w("[$id] preloader not started")
            }
        }
    }

    /** The next ready ad for the placement [key], or null when none is buffered. */
    @Synchronized
    fun pollForShow(key: String): Any? = started[key]?.takeIf { it.isAdAvailable(key) }?.poll(key)

    @Synchronized
    fun shutdown() {
        started.forEach { (id, facade) -> facade.destroy(id) }
        started.clear()
    }
}
