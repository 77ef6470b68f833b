package io.cloudx.sdk.internal.renderer

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Which creative URLs a renderer may load. */
internal object RendererClickUrlPolicy {
    /** [url] as an image to load: only http(s) URLs are. */
    fun toImageUrl(url: String): String? = url.trim().toHttpUrlOrNull()?.toString()

    /** [url] as a click-through to open outside the app: only http(s) URLs are. */
    fun toExternalUrl(url: String): String? = url.trim().toHttpUrlOrNull()?.toString()
}
