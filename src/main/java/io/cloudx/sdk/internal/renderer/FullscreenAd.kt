package io.cloudx.sdk.internal.renderer

import android.app.Activity

/** A full-screen creative that a built-in renderer loads and shows; it reports to its [Listener]. */
internal interface FullscreenAd {
    fun load()

    fun show(activity: Activity)

    fun destroy()

    interface Listener {
        fun onClick()
        fun onComplete()
        fun onHide()
        fun onImpression()
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
    }
}
