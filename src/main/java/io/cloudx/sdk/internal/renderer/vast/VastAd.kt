package io.cloudx.sdk.internal.renderer.vast

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** One `<MediaFile>` of a VAST linear creative; a missing width or height is 0. */
internal data class VastMediaFile(
    val url: String,
    val mimeType: String?,
    val widthPx: Int,
    val heightPx: Int,
    val bitrateKbps: Int?,
)

/**
 * What the players need of an inline VAST ad: its media files, the impression, tracking (by event
 * name), click and error URLs, and the skip offset in ms (null when not skippable).
 */
internal class VastAd(
    val mediaFiles: List<VastMediaFile>,
    val impressionUrls: List<String>,
    val trackingUrls: Map<String, List<String>>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val errorUrls: List<String>,
    val skipOffsetMs: Long?,
) {
    companion object {
        /** VAST error codes the players report through the error URLs. */
        const val ERROR_XML_PARSING = 100
        const val ERROR_MEDIA_NOT_FOUND = 401
        const val ERROR_NO_SUPPORTED_MEDIA = 403
        const val ERROR_MEDIA_DISPLAY = 405

        /** Parses the first `<Ad>` of [xml]; throws when it is no VAST document or has no linear creative. */
        fun parse(xml: String): VastAd {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
            val root = document.documentElement
            require(root.tagName == "VAST") { "Not a VAST document: <${root.tagName}>" }
            val linear = requireNotNull(root.elements("Linear").firstOrNull()) { "The VAST ad has no linear creative" }
            val durationMs = linear.elements("Duration").firstOrNull()?.text()?.let(::timeMs)
            val skipOffset = linear.getAttribute("skipoffset").trim()
            return VastAd(
                mediaFiles = linear.elements("MediaFile").map { file ->
                    VastMediaFile(
                        url = file.text(),
                        mimeType = file.getAttribute("type").ifBlank { null },
                        widthPx = file.getAttribute("width").toIntOrNull() ?: 0,
                        heightPx = file.getAttribute("height").toIntOrNull() ?: 0,
                        bitrateKbps = file.getAttribute("bitrate").toIntOrNull(),
                    )
                },
                impressionUrls = root.elements("Impression").urls(),
                trackingUrls = linear.elements("Tracking").groupBy({ it.getAttribute("event") }, { it.text() })
                    .mapValues { (_, urls) -> urls.filter(String::isNotEmpty) },
                clickThroughUrl = linear.elements("ClickThrough").firstOrNull()?.text()?.ifEmpty { null },
                clickTrackingUrls = linear.elements("ClickTracking").urls(),
                errorUrls = root.elements("Error").urls(),
                skipOffsetMs = when {
                    skipOffset.endsWith("%") -> durationMs?.let { it * (skipOffset.dropLast(1).toIntOrNull() ?: 0) / 100 }
                    else -> timeMs(skipOffset)
                },
            )
        }

        /** "HH:MM:SS" or "HH:MM:SS.mmm" in ms; null for any other form. */
        private fun timeMs(value: String): Long? {
            val parts = value.trim().split(':')
            if (parts.size != 3) return null
            val hours = parts[0].toLongOrNull() ?: return null
            val minutes = parts[1].toLongOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
        }

        private fun Element.elements(tag: String): List<Element> =
            getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

        private fun Element.text(): String = textContent.trim()

        private fun List<Element>.urls(): List<String> = map { it.text() }.filter(String::isNotEmpty)
    }
}
