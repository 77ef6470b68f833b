/*
 * Passes WebView page callbacks to the SafeDK creative and brand-safety trackers, tagged with the
 * "io.cloudx.sdk" key. Most overrides call the base WebViewClient handler first and then report
 * its inputs or result. A lost renderer process instead becomes a logged error plus the
 * onRendererGone callback supplied by NativeMediaWebView when it installs this client.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager

import io.cloudx.sdk.CloudXLogger

internal class NativeMediaWebViewClient(
    private val logger: CloudXLogger,
    private val onRendererGone: () -> Unit,
) : WebViewClient() {

    // SafeDK brand-safety hooks: forward the relevant WebView callbacks to
    // SafeDK's CreativeInfo / BrandSafety trackers.

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        CreativeInfoManager.onResourceLoaded("io.cloudx.sdk", view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        BrandSafetyUtils.onWebViewPageStarted("io.cloudx.sdk", view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // The base handler's response goes through CreativeInfoManager, and whatever that call
        // returns is what the WebView uses for the request.
        return CreativeInfoManager.onWebViewResponseWithHeaders(
            "io.cloudx.sdk",
            view,
            request,
            super.shouldInterceptRequest(view, request)
        )
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        BrandSafetyUtils.onWebViewReceivedError(
            "io.cloudx.sdk",
            view,
            errorCode,
            description,
            failingUrl
        )
    }

    /**
     * Returning true tells the WebView the loss was handled, so the app process is not killed. The
     * dead WebView must not be used again, which is why the owner is told through onRendererGone.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        onRendererGone()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The base decision is reported to the tracker and then returned unchanged.
        val result = super.shouldOverrideUrlLoading(view, url)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, url, result)
        return result
    }

}
