/*
 * Sets the contract between PreloaderRegistry and one format's Google preloader: the registry
 * starts each placement with a PreloadConfig and a PreloadEvents listener under its ad unit id,
 * then calls isAdAvailable before poll with that same id as preloadId.
 */
package io.cloudx.adapter.googlecommon

/** What a preloader needs to start one placement. */
internal data class PreloadConfig(val adUnitId: String, val type: PlacementType, val bufferSize: Int)

/**
 * PreloaderRegistry only logs these events; none of them changes what it has started.
 */
internal interface PreloadEvents {
    fun onAdPreloaded(preloadId: String)
    fun onAdFailedToPreload(preloadId: String, message: String)
    fun onAdsExhausted(preloadId: String)
}

/** One full-screen format's Google preloader. */
internal interface GmaPreloaderFacade {
    fun latestResponse(preloadId: String): LoadedAdResponse?
    fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean
    fun isAdAvailable(preloadId: String): Boolean
    fun poll(preloadId: String): Any?
    fun destroy(preloadId: String): Boolean
    fun destroyAll()
}
