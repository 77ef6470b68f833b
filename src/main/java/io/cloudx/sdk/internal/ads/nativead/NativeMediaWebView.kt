package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebSettings
import android.webkit.WebView

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

import io.cloudx.sdk.internal.CXLogger

/**
 * Inline [WebView] that shows a single native-ad image, centred on a white background and scaled
 * to fit without cropping. JavaScript, DOM storage, file/content access, caching and zoom are
 * disabled, and touches are not consumed by the view.
 */
internal class NativeMediaWebView(
    context: Context,
    imageUrl: String,
    onRendererGone: () -> Unit
) : WebView(context.applicationContext) {

    companion object {
        internal const val TAG = "NativeMediaWebView"

        /**
         * Markup that displays [imageUrl] as the only content of the page. The URL is escaped
         * before it is placed in the `src` attribute.
         */
        internal fun buildHtml(imageUrl: String): String = """
                <!DOCTYPE html>
                <html>
                <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                  html, body { margin: 0; padding: 0; height: 100%; background: #ffffff; }
                  body { display: flex; align-items: center; justify-content: center; }
                  img { max-width: 100%; max-height: 100%; object-fit: contain; }
                </style>
                </head>
                <body>
                <img src="${escapeHtmlAttribute(imageUrl)}" alt="">
                </body>
                </html>
            """.trimIndent()

        /**
         * Always false, so onTouchEvent reports every touch as unhandled and it goes on to the
         * parent views.
         */
        internal fun shouldConsumeTouch(): Boolean = false

        /**
         * Order matters: "&" is replaced first so the entities added by later replacements are not
         * escaped again, e.g. a double quote becomes `&quot;`, not `&amp;quot;`. Both quote kinds
         * are escaped, so the value cannot end the `src` attribute early.
         */
        private fun escapeHtmlAttribute(value: String): String {
            return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
        }
    }

    init {
        // The client is set before the load below, so it receives the page-start and resource
        // callbacks of that load.
        webViewClient = NativeMediaWebViewClient(CXLogger.forComponent(TAG)) {
            onRendererGone()
        }

        settings.javaScriptEnabled = false
        settings.domStorageEnabled = false
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        // Together with the viewport meta tag, the page is laid out at the view's width, so the
        // image's `max-width: 100%` means the view width.
        settings.useWideViewPort = true
        setBackgroundColor(android.graphics.Color.WHITE)

        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        // The page holds only the image, which the WebView fetches from imageUrl. Because caching
        // is off, it is requested again on every load.
        loadDataWithBaseURL(null, buildHtml(imageUrl), "text/html", "utf-8", null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return shouldConsumeTouch()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Never taken: measurement always defers to the WebView.
        if (false) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The touch is first passed to DetectTouchUtils; normal dispatch then runs and its result is
     * returned unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
