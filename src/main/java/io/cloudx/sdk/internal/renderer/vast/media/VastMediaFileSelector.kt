package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.abs

/**
 * Picks the best VAST MediaFile from a list given the device's screen area and a target bitrate.
 *
 * Strategy:
 *   1. Filter out invalid URLs.
 *   2. Rank: MP4 > WebM > other.
 *   3. Rank by closest resolution (width × height) to screen area; missing dimensions sort last.
 *   4. Rank by closest distance to [targetBitrateKbps]; unknown bitrates sort last.
 *   5. Break remaining ties by URL.
 *
 * Pure CPU — safe to call from any thread.
 */
internal object VastMediaFileSelector {
    /**
     * Default fallback bitrate (kbps) when we have no real connection measurement.
     */
    const val DEFAULT_TARGET_BITRATE_KBPS: Int = 1200

    /**
     * Select the best MediaFile for the given bitrate target. Returns `null` iff [mediaFiles] has
     * no file with a parseable [VastMediaFile.url].
     */
    fun select(
        mediaFiles: List<VastMediaFile>,
        screenWidthPx: Int,
        screenHeightPx: Int,
        targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
    ): VastMediaFile? {
        // An unparseable URL never wins, so an empty list or one with only invalid URLs yields
        // null.
        val candidates = mediaFiles.filter { it.url.toHttpUrlOrNull() != null }

        // Keys apply in order: a later key only breaks ties left by the earlier ones, so any MP4
        // beats any WebM whatever its size or bitrate.
        return candidates.minWithOrNull(
            compareBy(
                { mimeRank(it.mimeType) },
                { resolutionDelta(it, screenWidthPx, screenHeightPx) },
                { bitrateDelta(it, targetBitrateKbps) },
                { it.url },
            ),
        )
    }

    /**
     * Exact, case-sensitive match: a type with different casing or extra parameters ranks 2.
     */
    private fun mimeRank(mimeType: String?): Int = when (mimeType) {
        "video/mp4" -> 0
        "video/webm" -> 1
        else -> 2
    }

    /** Phase 1: resolution. Missing or invalid dimensions sort last. */
    private fun resolutionDelta(file: VastMediaFile, screenWidthPx: Int, screenHeightPx: Int): Long =
        if (file.widthPx > 0 && file.heightPx > 0) {
            // Widened before multiplying so large dimensions cannot overflow Int. Example:
            // 1280×720 = 921600 against a 1080×2340 screen (2527200) gives a delta of 1605600.
            val fileResolution = file.widthPx.toLong() * file.heightPx.toLong()
            val screenArea = screenWidthPx.toLong() * screenHeightPx.toLong()
            abs(fileResolution - screenArea)
        } else {
            // Larger than any real delta, so files without both dimensions lose to every sized
            // file.
            Long.MAX_VALUE
        }

    /**
     * Map a device's [ConnectionType] to a reasonable target bitrate in kbps.
     *
     * Values picked:
     *   - WiFi / Ethernet → 2500kbps
     *   - Mobile5g / Mobile4g → 1500kbps
     *   - Mobile3g / Mobile2g / MobileUnknown → 700kbps
     *   - Unknown / null → [DEFAULT_TARGET_BITRATE_KBPS] (1200kbps)
     */
    fun bitrateForConnection(type: ConnectionType?): Int = when (type) {
        null, ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS
        ConnectionType.WIFI, ConnectionType.Ethernet -> 2500
        ConnectionType.Mobile5g, ConnectionType.Mobile4g -> 1500
        ConnectionType.Mobile3g, ConnectionType.Mobile2g, ConnectionType.MobileUnknown -> 700
    }

    /** Phase 2: distance to target. Unknown bitrates sort after known bitrates. */
    private fun bitrateDelta(file: VastMediaFile, targetBitrateKbps: Int): Int =
        file.bitrateKbps?.let { abs(it - targetBitrateKbps) } ?: Int.MAX_VALUE
}
