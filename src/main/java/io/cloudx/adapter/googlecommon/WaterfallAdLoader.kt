package io.cloudx.adapter.googlecommon

/** Identifiers of a Google fill, for reporting. */
internal interface LoadedAdResponse {
    val winnerSourceName: String?
    val winnerInstanceName: String?
    val mediationGroupName: String?
    val creativeId: String?
    val responseId: String?
    val adUnitId: String?
}

/** Why a load failed: [Fatal] loads are not retried. */
internal enum class LoadErrorKind { NoFill, Transient, Fatal }

/** Loads one ad of type [T] for one placement, on demand of [GooglePrefetchWorker]. */
internal interface WaterfallAdLoader<T> {
    fun load(callbacks: AdLoadCallbacks<T>)
    fun pause()
    fun resume()
    /** Detaches the loader's listeners from an ad about to be served. */
    fun detachForServe()
    fun destroy()
}

internal interface AdLoadCallbacks<T> {
    fun onLoaded(loader: WaterfallAdLoader<T>, ad: T, response: LoadedAdResponse)
    fun onFailed(loader: WaterfallAdLoader<T>, kind: LoadErrorKind, response: LoadedAdResponse)
}
