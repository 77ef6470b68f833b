package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A VAST video over the whole screen: shown in a full-screen dialog over the activity, it plays
 * with sound unless its [playerConfig] mutes it, and closes from its page's close button, shown
 * at the end or, when [skippable], after the VAST skip offset. The impression is the start of
 * playback.
 */
internal class VastFullscreenAd(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    private val playerConfig: PlayerConfig?,
    private val skippable: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
) : FullscreenAd {
    private val playback = VastPlayback(context, adm, vastWebView, rendererTelemetry)
    private val scope = ThreadUtils.createMainScope("VastFullscreenAd")
    private var dialog: Dialog? = null
    private var started = false

    init {
        vastWebView.onPlayerEvent = ::onPlayerEvent
    }

    override fun load() {
        scope.launch {
            val result = playback.load(muted = playerConfig?.muted ?: false, closable = true, skippable = skippable)
            if (result is CXResult.Success) listener.onLoad() else listener.onLoadError()
        }
    }

    override fun show(activity: Activity) {
        val webView = playback.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setCancelable(false)
            setContentView(webView)
            show()
        }
        scope.launch {
            if (playback.awaitPageReady()) {
                listener.onShow()
                webView.play()
            } else {
                dismiss()
                listener.onShowError()
            }
        }
    }

    private fun onPlayerEvent(event: String) {
        when (event) {
            "start" -> {
                started = true
                playback.fireImpression()
                playback.fireTracking(event)
                rendererTelemetry.track("renderer_vast_impression")
                listener.onImpression()
            }
            "complete" -> {
                playback.fireTracking(event)
                listener.onComplete()
            }
            "click" -> if (playback.click()) listener.onClick()
            "close" -> {
                playback.fireTracking(event)
                dismiss()
                listener.onHide()
            }
            // A video that fails before it starts fails the show; later, the page's close button or back ends it.
            "error" -> {
                playback.fireError(VastAd.ERROR_MEDIA_DISPLAY)
                if (!started && dialog != null) {
                    dismiss()
                    listener.onShowError()
                } else dialog?.run { setCancelable(true); setOnCancelListener { onPlayerEvent("close") } }
            }
            else -> playback.fireTracking(event)
        }
    }

    private fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    override fun destroy() {
        scope.cancel()
        dismiss()
        playback.destroy()
    }
}
