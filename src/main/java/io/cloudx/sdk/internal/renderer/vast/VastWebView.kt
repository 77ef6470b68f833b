/*
 * Hosts a one-video HTML player in a WebView and passes its playback events back to Kotlin.
 * loadPlayer creates and installs a fresh VastWebViewClient, fills the PLAYER_PAGE template, and
 * loads the page under BASE_URL. The page's script calls Bridge.onEvent, which moves to the main
 * thread before calling onPlayerEvent. play and pause call the page's cloudx object, so they
 * depend on the loaded page having run its script. Touch-downs go to touchTracker, the same
 * instance each client receives.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.util.ThreadUtils

/**
 * The VAST player: a page with one video whose media [VastMediaRequestHandler] serves. The page
 * reports to [onPlayerEvent], on the main thread: "start", "firstQuartile", "midpoint",
 * "thirdQuartile", "complete", "error", "click" (the video was tapped) and "close" (its close
 * button was, shown once the video completes, fails or may be skipped).
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor", "ClickableViewAccessibility")
internal class VastWebView(context: Context, private val rendererTelemetry: RendererTelemetry) : WebView(context) {
    /**
     * The same instance goes to every VastWebViewClient built in loadPlayer, so that client sees
     * touches recorded here.
     */
    val touchTracker = RendererTouchTracker()
    /**
     * Null until the first loadPlayer; each later call replaces it.
     */
    var client: VastWebViewClient? = null
        private set
    /**
     * Defaults to a no-op, so events that arrive before a listener is assigned are dropped.
     */
    var onPlayerEvent: (String) -> Unit = {}

    init {
        // The player page needs script for playback, quartile reporting and the close button.
        settings.javaScriptEnabled = true
        // Lets play() start the video without a user tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // Matches the page's #000 background.
        setBackgroundColor(Color.BLACK)
        // Exposes Bridge to the page as the global BRIDGE_NAME, the object PLAYER_PAGE's script
        // calls.
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    /** What the page calls, on a WebView thread. */
    inner class Bridge {
        /**
         * Without this annotation the page cannot call onEvent.
         */
        @JavascriptInterface
        fun onEvent(name: String) {
            // Calls arrive off the main thread; posting them keeps onPlayerEvent on the main
            // thread.
            ThreadUtils.runOnMain { onPlayerEvent(name) }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the first finger down of a gesture counts, so a drag records a single touch.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) touchTracker.onTouched()
        // The event is still passed on, so the page receives the tap.
        return super.onTouchEvent(event)
    }

    /** Loads the player page for [media]; its close button shows after [skipAfterMs], or at the end when [closable]. */
    fun loadPlayer(media: VastMediaRequestHandler, muted: Boolean, closable: Boolean, skipAfterMs: Long?) {
        // Passes this view's destroy to the client as a callback.
        val client = VastWebViewClient(CXLogger.forComponent("VastWebView"), media, ::destroy, rendererTelemetry, touchTracker)
        this.client = client
        webViewClient = client
        client.markPageLoadStarted()
        // Example: muted=true, closable=false, skipAfterMs=null gives the muted attribute,
        // closable = false and skipAfterMs = -1, which the script's >= 0 check treats as no skip.
        // With skipAfterMs=5000 the close button shows once playback reaches 5 s.
        val page = PLAYER_PAGE.replace("{media}", VastMediaRequestHandler.MEDIA_URL)
            .replace("{muted}", if (muted) "muted" else "")
            .replace("{closable}", closable.toString())
            .replace("{skipAfterMs}", (skipAfterMs ?: -1).toString())
        // Loads the page with BASE_URL as its origin and no history URL.
        loadDataWithBaseURL(BASE_URL, page, "text/html", "utf-8", null)
    }

    /**
     * Starts the video; a rejected play promise is reported as 'error'.
     */
    fun play() = evaluateJavascript("cloudx.play()", null)

    /**
     * Sends no event for a pause.
     */
    fun pause() = evaluateJavascript("cloudx.pause()", null)

    companion object {
        // The .invalid top-level domain never resolves, so this origin names no reachable host.
        const val BASE_URL = "https://vast.cloudx.invalid/"
        const val BRIDGE_NAME = "CloudXVast"

        // send uses the sent map to report each event name at most once per page. click and close
        // skip send, so they fire on every tap. Example: a timeupdate at 30 s of a 40 s video
        // gives p = 0.75, which sends any of firstQuartile, midpoint and thirdQuartile not yet
        // sent, in that order. While duration is still NaN, every comparison is false and no
        // quartile fires.
        private val PLAYER_PAGE = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body{margin:0;height:100%;background:#000}video{width:100%;height:100%;object-fit:contain}
            #close{position:absolute;top:8px;right:8px;display:none;padding:8px 16px;font:16px sans-serif;color:#fff;
            background:#333;border:2px solid #fff;border-radius:18px}</style></head>
            <body><video id="v" src="{media}" playsinline preload="auto" {muted}></video><button id="close">Close</button>
            <script>
            var v = document.getElementById('v'), c = document.getElementById('close'), sent = {};
            var closable = {closable}, skipAfterMs = {skipAfterMs};
            function send(e) { if (!sent[e]) { sent[e] = 1; $BRIDGE_NAME.onEvent(e); } }
            var cloudx = { play: function() { v.play().catch(function() { send('error'); }); }, pause: function() { v.pause(); } };
            v.addEventListener('playing', function() { send('start'); });
            v.addEventListener('timeupdate', function() {
              var p = v.currentTime / v.duration;
              if (p >= 0.25) send('firstQuartile');
              if (p >= 0.5) send('midpoint');
              if (p >= 0.75) send('thirdQuartile');
              if (skipAfterMs >= 0 && v.currentTime * 1000 >= skipAfterMs) c.style.display = 'block';
            });
            v.addEventListener('ended', function() { send('complete'); if (closable) c.style.display = 'block'; });
            v.addEventListener('error', function() { send('error'); if (closable) c.style.display = 'block'; });
            v.addEventListener('click', function() { $BRIDGE_NAME.onEvent('click'); });
            c.addEventListener('click', function() { $BRIDGE_NAME.onEvent('close'); });
            </script></body></html>
        """.trimIndent()
    }
}
