package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import org.json.JSONArray

/** The banner / MREC / native prefetch worker the adapter's last init started, if any. */
internal object WorkerHolder {
    @Volatile private var worker: GooglePrefetchWorker? = null
    fun get(): GooglePrefetchWorker? = worker
    fun set(value: GooglePrefetchWorker?) { worker = value }
}

/** The full-screen preloader registry the adapter's last init started, if any. */
internal object PreloaderHolder {
    @Volatile private var registry: PreloaderRegistry? = null
    fun get(): PreloaderRegistry? = registry
    fun set(value: PreloaderRegistry?) { registry = value }
}

/**
 * The placements provisioned in the bidder's init data under `googleWaterfallPlacements`: a JSON
 * array of `{"adUnitId", "format", "type", "bufferSize"}` (format and type by name, any case;
 * type defaults to AdMob, buffer size to 1). Entries that cannot be read are skipped.
 */
internal fun getGoogleWaterfallPlacements(serverExtras: Bundle?): List<PlacementConfig> {
    val raw = serverExtras?.getString("googleWaterfallPlacements") ?: return emptyList()
    val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        val json = array.optJSONObject(i) ?: return@mapNotNull null
        val adUnitId = json.optString("adUnitId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val format = PlacementFormat.entries.firstOrNull { it.name.equals(json.optString("format"), true) }
            ?: return@mapNotNull null
        val type = PlacementType.entries.firstOrNull { it.name.equals(json.optString("type"), true) }
            ?: PlacementType.AdMob
        PlacementConfig(adUnitId, format, type, json.optInt("bufferSize", 1))
    }
}
