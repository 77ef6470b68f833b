package io.cloudx.sdk.internal.renderer

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Which creative URLs a renderer may load. */
internal object RendererClickUrlPolicy {
    /** [url] as an image to load: only http(s) URLs are. */
    fun toImageUrl(url: String): String? = url.trim().toHttpUrlOrNull()?.toString()
}
