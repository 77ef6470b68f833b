/*
 * Turns a CloudX bid's native markup into views. The factory builds an adapter from the bid's
 * markup and listener. Load parses the markup into Assets once and reports either loaded or an
 * error. Render fills the app's native view from those Assets and may run more than once, but only
 * the first run fires the impression trackers, the telemetry event and the listener's impression.
 * Icon fetches and tracker requests run on one IO scope, which destroy cancels while also
 * releasing the media web view.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXNativeAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdapterParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the CloudX renderer's [CloudXRendererNativeAdapter] for a CloudX bid with native markup;
 * a banner slot's renderer reports to [rendererTelemetry].
 */
internal class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry? = null,
) : CloudXNativeAdapterFactory {
    /**
     * The adapter reports to the listener from the params; the telemetry object is shared by every
     * adapter this factory makes.
     */
    override fun create(params: CloudXNativeAdapterParams): CloudXNativeAdapter =
        CloudXRendererNativeAdapter(params.adm, params.listener, rendererTelemetry)
}

/**
 * Renders a CloudX bid whose markup is an OpenRTB Native 1.2 response: its texts, icon, main image
 * (in a [NativeMediaWebView]), rating and an "Ad" marker go into the view's slots. The first render
 * is the impression and requests the impression trackers; a click opens the link.
 */
internal class CloudXRendererNativeAdapter(
    private val adm: String,
    private val listener: CloudXNativeAdapterListener,
    private val rendererTelemetry: RendererTelemetry? = null,
) : CloudXNativeAdapter() {

    /** The assets of a native response that the renderer shows. */
    data class Assets(
        val title: String?,
        val body: String?,
        val callToAction: String?,
        val advertiser: String?,
        val starRating: Float?,
        val iconUrl: String?,
        val mainImageUrl: String?,
        val clickUrl: String?,
        val impressionTrackers: List<String>,
    ) : CloudXNativeAd

    private val logger = CXLogger.forComponent("CloudXRendererNativeAdapter")
    /**
     * Carries the icon fetches and tracker requests; destroy cancels it, dropping any still
     * pending.
     */
    private val ioScope = ThreadUtils.createIOScope("CloudXRendererNativeAdapter")
    /**
     * The main image view from the latest render, kept so a re-render or destroy can remove and
     * free it.
     */
    private var mediaView: NativeMediaWebView? = null
    /**
     * Set on the first render so trackers and the impression callback fire once per adapter, not
     * once per render.
     */
    private var impressed = false

    /**
     * Load only parses markup already held in memory and does no I/O.
     */
    override val loadThreadRequirement = CloudXAdapterThreadRequirement.ANY

    /**
     * Null until load succeeds; render returns early while it is null or not Assets.
     */
    override var nativeAd: CloudXNativeAd? = null
        private set

    /**
     * Only IllegalStateException is caught, which is what parseAndValidateAdm throws for
     * unparsable or empty markup. For those inputs exactly one of onAdError or onAdLoaded is
     * called.
     */
    override fun load() {
        try {
            nativeAd = parseAndValidateAdm(adm)
        } catch (e: IllegalStateException) {
            listener.onAdError(CloudXErrorCode.LOAD_FAILED.toCloudXError(e.message, e))
            return
        }
        listener.onAdLoaded()
    }

    /**
     * A slot is filled only when the app's view provides it. Texts are assigned even when the
     * asset is null, which clears any text left from before.
     */
    override fun render(view: CloudXNativeAdView) {
        val assets = nativeAd as? Assets ?: return
        view.titleView?.text = assets.title
        view.bodyView?.text = assets.body
        (view.callToActionView as? TextView)?.text = assets.callToAction
        view.advertiserView?.text = assets.advertiser
        val context = view.context
        // The icon arrives asynchronously, so the image view stays as it was until the fetch
        // succeeds, and keeps that state if it fails.
        view.iconView?.let { icon -> assets.iconUrl?.let { url -> loadIcon(icon, url) } }
        view.mediaContentViewGroup?.let { group ->
            assets.mainImageUrl?.let { url ->
                mediaView?.let(::release)
                // Any earlier media view is released before the new one is added, so rendering
                // again into the same slot does not stack web views. The lambda releases whatever
                // mediaView holds when it runs.
                mediaView = NativeMediaWebView(context, url) { mediaView?.let(::release) }.also(group::addView)
            }
        }
        view.optionsContentViewGroup?.addView(TextView(context).apply { text = "Ad" })
        // The bar shows five stars in tenths and is display only; for example, a rating value of
        // 4.3 fills four stars and three tenths of the fifth.
        view.starRatingContentViewGroup?.let { group ->
            assets.starRating?.let { rating ->
                group.addView(RatingBar(context).apply { numStars = 5; stepSize = 0.1f; this.rating = rating; setIsIndicator(true) })
            }
        }
        // One listener serves every clickable slot, so a tap on any of them reports the click and
        // opens the same URL. The options and rating slots get none.
        val onClick = View.OnClickListener { onClick(it.context, assets.clickUrl) }
        listOfNotNull(view.titleView, view.bodyView, view.callToActionView, view.iconView, view.advertiserView, view.mediaContentViewGroup)
            .forEach { it.setOnClickListener(onClick) }
        // Tracker requests are queued on the IO scope and not awaited, so the listener hears of
        // the impression before they finish.
        if (!impressed) {
            impressed = true
            assets.impressionTrackers.forEach(::fetch)
            rendererTelemetry?.track("renderer_native_impression")
            listener.onAdImpression()
        }
    }

    /**
     * Cancelling the scope stops any pending icon or tracker request. The scope is never
     * recreated, so nothing launched on it after this runs.
     */
    override fun destroy() {
        ioScope.cancel()
        mediaView?.let(::release)
    }

    /**
     * The click is reported before the URL is checked, so it counts even when there is no link or
     * no app opens it.
     */
    private fun onClick(context: Context, clickUrl: String?) {
        listener.onAdClicked()
        if (clickUrl == null) return
        try {
            // NEW_TASK is added because the context comes from the clicked view and need not be an
            // activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            logger.w("No app opens the click URL", e)
        }
    }

    /** The icon is fetched off the main thread and set on it. */
    private fun loadIcon(icon: ImageView, url: String) {
        // Runs on the IO scope so the blocking OkHttp execute stays off the main thread.
        ioScope.launch {
            // Any exception, and a null bitmap such as decodeStream gives for a body that is not
            // an image, ends the job with the icon untouched. use closes the response in every
            // case.
            val bitmap = runCatching {
                CloudXHttpClient.instance.newCall(Request.Builder().url(url).build()).execute()
                    .use { response -> BitmapFactory.decodeStream(response.body?.byteStream()) }
            }.onFailure { logger.w("Icon fetch failed: $url", it) }.getOrNull() ?: return@launch
            // Views may only be touched on the main thread, hence the switch back before setting
            // the bitmap.
            withContext(ThreadUtils.mainDispatcher) { icon.setImageBitmap(bitmap) }
        }
    }

    /**
     * Fire and forget: the response is closed unread, and a failure is only logged, never retried.
     */
    private fun fetch(url: String) {
        ioScope.launch {
            runCatching { CloudXHttpClient.instance.newCall(Request.Builder().url(url).build()).execute().close() }
                .onFailure { logger.w("Impression tracker failed: $url", it) }
        }
    }

    /**
     * Detaches the view before destroying it. mediaView is cleared only if it still points at this
     * view, so releasing an older view never drops the reference to a newer one.
     */
    private fun release(webView: NativeMediaWebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        if (mediaView === webView) mediaView = null
    }

    /**
     * Asset type codes from the OpenRTB Native 1.2 spec, named for the slot each one fills.
     */
    companion object {
        private const val IMAGE_ICON = 1
        private const val IMAGE_MAIN = 3
        private const val DATA_SPONSORED = 1
        private const val DATA_DESC = 2
        private const val DATA_RATING = 3
        private const val DATA_CTA_TEXT = 12

        /**
         * The renderable assets of [adm]. Throws IllegalStateException with the parse error as its
         * cause when [adm] is no native response, and without a cause when it holds nothing to show.
         */
        fun parseAndValidateAdm(adm: String): Assets {
            // Only a JSON parse failure throws with a cause; every missing field below falls back
            // to null or an empty list instead of throwing.
            val native = try {
                // Accepts both a response wrapped in a native object and a bare one.
                JSONObject(adm).let { it.optJSONObject("native") ?: it }
            } catch (e: JSONException) {
                throw IllegalStateException("Native markup does not parse", e)
            }
            val images = mutableMapOf<Int, String>()
            val data = mutableMapOf<Int, String>()
            var title: String? = null
            val assets = native.optJSONArray("assets")
            // Later assets win: a second title, or a second image or data value of the same type,
            // overwrites the first.
            for (i in 0 until (assets?.length() ?: 0)) {
                // optJSONObject gives null for entries that are not objects, and those are
                // skipped.
                val asset = assets!!.optJSONObject(i) ?: continue
                // Blank texts count as absent here and for images and data, so they never
                // overwrite an earlier value.
                asset.optJSONObject("title")?.optString("text")?.takeIf { it.isNotBlank() }?.let { title = it }
                // An image without a type is stored under the main-image code, so an img with only
                // a url fills mainImageUrl.
                asset.optJSONObject("img")?.let { img ->
                    img.optString("url").takeIf { it.isNotBlank() }?.let { images[img.optInt("type", IMAGE_MAIN)] = it }
                }
                // A data value without a type gets 0 from optInt, which no field reads, so it is
                // ignored.
                asset.optJSONObject("data")?.let { d ->
                    d.optString("value").takeIf { it.isNotBlank() }?.let { data[d.optInt("type")] = it }
                }
            }
            // A missing imptrackers array yields an empty list, and blank entries are dropped.
            val trackers = native.optJSONArray("imptrackers")
            val result = Assets(
                title = title,
                body = data[DATA_DESC],
                callToAction = data[DATA_CTA_TEXT],
                advertiser = data[DATA_SPONSORED],
                starRating = data[DATA_RATING]?.toFloatOrNull(),
                iconUrl = images[IMAGE_ICON],
                mainImageUrl = images[IMAGE_MAIN],
                clickUrl = native.optJSONObject("link")?.optString("url")?.takeIf { it.isNotBlank() },
                impressionTrackers = (0 until (trackers?.length() ?: 0)).mapNotNull { trackers!!.optString(it).takeIf(String::isNotBlank) },
            )
            // At least one of title, description, call to action or main image must exist. For
            // example, markup with only an icon and a link fails here, with no cause on the
            // exception.
            check(result.title != null || result.body != null || result.callToAction != null || result.mainImageUrl != null) {
                "Native markup has no title, description, call to action or main image"
            }
            return result
        }
    }
}
