/*
 * Handles the WebView callbacks for a VAST player page. It exposes page-loaded,
 * unrecoverable-error and last-error state as StateFlows, and times HTML load and first paint from
 * a start mark set by the caller. Media requests are answered through mediaRequestHandler. Every
 * main-frame navigation is consumed, and only a touched navigation to an external URL is passed to
 * endCardNavigationHandler. Main-frame failures and render-process loss record a CloudXError and
 * raise the unrecoverable flag, while subresource failures only emit telemetry; each framework
 * override also forwards its arguments to BrandSafetyUtils or CreativeInfoManager.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.utils.Logger

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WebView callback for the VAST harness.
 *
 * Tracks page load state and load errors, serves media requests through [VastMediaRequestHandler] and blocks
 * navigation unless it is a touch-initiated end-card click to an external URL.
 */
internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Set to true in onPageFinished and never reset by this class, so once a page finishes it
     * stays true for the life of this client.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()
    /**
     * Raised by a main-frame load failure or by render-process loss, and never cleared here.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()
    /**
     * Holds only the latest main-frame or render-process error; subresource failures never write
     * it.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * Receives the external URL and the last touch time, and returns false when opening failed.
     * While it is null, every main-frame navigation is denied.
     */
    var endCardNavigationHandler: ((String, Long) -> Boolean)? = null

    /**
     * Null until markPageLoadStarted runs; while it is null, both report methods return without
     * tracking anything.
     */
    private var pageLoadStartMs: Long? = null
    /**
     * Together with htmlPaintReported, this keeps each metric to one report per
     * markPageLoadStarted call.
     */
    private var htmlLoadReported = false
    private var htmlPaintReported = false

    /**
     * Clears only the start mark and leaves the reported flags alone, so every later report is
     * dropped until markPageLoadStarted runs again.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    fun markPageLoadStarted() {
        // Resetting both flags here lets a new load report its metrics again.
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlLoadReported = false
        htmlPaintReported = false
    }

    fun reportHtmlLoad() {
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        // The clamp keeps a backwards clock reading from producing a negative value; a start of
        // 1000 and a reading of 1250 tracks 250 ms.
        val durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_html_load_ms", durationMs = durationMs)
    }

    fun reportHtmlPaint() {
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        // Same calculation as reportHtmlLoad, but measured up to the first visible commit instead
        // of page finish.
        val durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_html_paint_ms", durationMs = durationMs)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        CreativeInfoManager.onResourceLoaded("io.cloudx.sdk", view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        BrandSafetyUtils.onWebViewPageStarted("io.cloudx.sdk", view, url)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        // This can fire before onPageFinished; each metric is guarded separately, so the order
        // does not matter.
        reportHtmlPaint()
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z")
        // The legacy path returns true for every URL, so any navigation that arrives through this
        // callback is blocked.
        val handled = handleLegacyUrlLoading(view, url)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, url, handled)
        return handled
    }

    @Deprecated("Deprecated in Java")
    fun handleLegacyUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track(
            "method_renderer_navigation_denied",
            reason = "legacy_callback",
        )
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z")
        val handled = handleUrlLoading(view, request)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, request, handled)
        return handled
    }

    fun handleUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations return false and load inside their frame without any of the checks
        // below.
        if (!request.isForMainFrame) {
            return false
        }
        val handler = endCardNavigationHandler
        // With no handler, the denial is not counted as a blocked click.
        if (handler == null) {
            denyNavigation("disallowed_scheme", wasClickBlocked = false)
            return true
        }
        val url = request.url.toString()
        // A null result means the click-URL policy rejected this URL.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (externalUrl == null) {
            denyNavigation("disallowed_scheme", wasClickBlocked = true)
            return true
        }
        // A navigation with no recorded touch is refused even when its URL would be allowed.
        if (!touchTracker.wasTouched()) {
            denyNavigation("user_activation_required", wasClickBlocked = true)
            return true
        }
        // This returns true even on success, because the WebView itself never navigates; the
        // handler opens the URL outside it.
        if (!handler(externalUrl, touchTracker.lastTouchAtMs())) {
            denyNavigation("external_open_failed", wasClickBlocked = true)
        }
        return true
    }

    /**
     * Every denial tracks method_renderer_navigation_denied; renderer_click_blocked is added only
     * for denials that occur after a handler is set.
     */
    private fun denyNavigation(reason: String, wasClickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason = reason)
        if (wasClickBlocked) {
            rendererTelemetry.track("renderer_click_blocked", reason = reason)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // HTTP errors on the main frame produce no state or telemetry here.
        if (request.isForMainFrame) return
        // A 416 answer to a range request is logged and skipped, so it does not count as a media
        // failure.
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            "renderer_media_load_failure",
            subsystem = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, errorCode, description, failingUrl)
        handleLegacyReceivedError(view, errorCode, description, failingUrl)
    }

    @Deprecated("Deprecated in Java")
    fun handleLegacyReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The legacy callback carries no frame information, so every error here is treated as a
        // main-frame failure with no error code.
        handleLoadError(description, isMainFrame = true)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, request, error)
        handleReceivedResourceError(view, request, error)
    }

    fun handleReceivedResourceError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Whether an error is fatal depends only on isForMainFrame: main-frame errors mark the
        // page unusable, and others become telemetry.
        handleLoadError(
            description = error.description.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The error is stored before the flag is raised, so an observer reacting to the flag can
        // already read the error.
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        // Returning true tells the platform the loss was handled, which keeps the app process
        // alive; the dead WebView is then handed to destroyUnusableWebView.
        return true
    }

    private fun handleLoadError(description: String, isMainFrame: Boolean, errorCode: Int? = null) {
        if (isMainFrame) {
            // Overwrites any earlier error, so lastLoadError keeps only the most recent main-frame
            // failure.
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                "VastWebView",
                description,
                "(vast harness)",
                errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                "renderer_media_load_failure",
                subsystem = "android.webkit",
                errorCode = errorCode,
            )
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Landroid/webkit/WebResourceResponse;")
        // The media handler's response, or null when it does not serve the request, is passed
        // through CreativeInfoManager, and that result is what the WebView receives.
        return CreativeInfoManager.onWebViewResponseWithHeaders(
            "io.cloudx.sdk",
            view,
            request,
            interceptMediaRequest(view, request),
        )
    }

    fun interceptMediaRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        mediaRequestHandler.handle(request)

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // The loaded flag is set before the load time is reported, and reportHtmlLoad still
        // returns early if no start mark exists.
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    private companion object {
        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
