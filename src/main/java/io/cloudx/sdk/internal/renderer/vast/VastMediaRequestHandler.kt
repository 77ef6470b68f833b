package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.Closeable

/**
 * Serves the player page's media request ([MEDIA_URL]) from the [media] file fetched at load, so
 * the page plays what the load checked. Closing it gives up the fetched bytes: it is the ad's media lease.
 */
internal class VastMediaRequestHandler(private val media: VastMediaFile) : Closeable {
    @Volatile
    private var bytes: ByteArray? = null

    /** Downloads the media file, off the main thread; false when it can't be had. */
    fun fetch(): Boolean = runCatching {
        CloudXHttpClient.instance.newCall(Request.Builder().url(media.url).build()).execute().use { response ->
            if (response.isSuccessful) bytes = response.body?.bytes()
        }
        bytes != null
    }.getOrDefault(false)

    /** The media for [MEDIA_URL]; null leaves any other request to the WebView. */
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        if (request.url.toString() != MEDIA_URL) return null
        val data = bytes ?: return WebResourceResponse(media.mimeType, null, 410, "Released", emptyMap(), null)
        return WebResourceResponse(media.mimeType ?: "video/mp4", null, ByteArrayInputStream(data))
    }

    override fun close() {
        bytes = null
    }

    companion object {
        const val MEDIA_URL = "${VastWebView.BASE_URL}media"
    }
}
