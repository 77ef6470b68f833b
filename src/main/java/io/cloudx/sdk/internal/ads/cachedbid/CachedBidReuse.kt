package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import org.json.JSONObject

/** Whether the device takes its wall time from the network, so that it can be trusted. */
interface AutoTimeProvider {
    fun isAutoTime(): Boolean
}

/** A winning bid kept for reuse in a later session: [bid] is its response, [savedAtWallMs] when it was received. */
internal data class CachedBidRecord(
    val adUnitId: String,
    val network: AdNetwork,
    val bid: String,
    val savedAtWallMs: Long,
    val effectiveTtlMs: Long,
)

/**
 * Keeps one winning bid per ad unit across sessions, so that a load can reuse it while it is
 * fresh. [start] discards what has expired or can no longer be trusted; a bid is reused only once
 * its network's adapter has started ([isStarted]).
 */
internal class CachedBidReuse(
    context: Context,
    private val autoTime: AutoTimeProvider,
    private val isStarted: (AdNetwork) -> Boolean,
    private val trackMetric: (TelemetryMetric) -> Unit,
    private val wallNowMs: () -> Long = System::currentTimeMillis,
) {
    private val prefs = context.getSharedPreferences("cloudx_cached_bids", Context.MODE_PRIVATE)

    @Volatile private var stopped = false

    fun start() {
        prefs.all.keys.forEach { adUnitId -> freshOrDiscard(adUnitId) }
    }

    fun save(record: CachedBidRecord) {
        if (stopped) return
        val json = JSONObject().put("network", record.network.name).put("bid", record.bid)
            .put("savedAtWallMs", record.savedAtWallMs).put("ttlMs", record.effectiveTtlMs).put("v", VERSION)
        prefs.edit().putString(record.adUnitId, json.toString()).apply()
    }

    fun read(adUnitId: String): CachedBidRead {
        val raw = prefs.getString(adUnitId, null) ?: return CachedBidRead.Missing
        return runCatching {
            val json = JSONObject(raw)
            CachedBidRead.Found(
                CachedBidRecord(
                    adUnitId,
                    AdNetwork.valueOf(json.getString("network")),
                    json.getString("bid"),
                    json.getLong("savedAtWallMs"),
                    json.getLong("ttlMs"),
                ),
                json.getString("v"),
            )
        }.getOrDefault(CachedBidRead.Unreadable)
    }

    /** The ad unit's stored bid when it is fresh and its network's adapter has started; it is taken out of the store. */
    fun take(adUnitId: String): CachedBidRecord? {
        if (stopped) return null
        val record = freshOrDiscard(adUnitId) ?: return null
        if (!isStarted(record.network)) return null
        prefs.edit().remove(adUnitId).apply()
        return record
    }

    private fun freshOrDiscard(adUnitId: String): CachedBidRecord? {
        val reason = when (val read = read(adUnitId)) {
            CachedBidRead.Missing -> return null
            CachedBidRead.Unreadable -> "unreadable"
            is CachedBidRead.Found -> when (decideCachedBidExpiry(read.record, wallNowMs(), autoTime.isAutoTime())) {
                is CachedBidExpiryVerdict.Fresh -> return read.record
                is CachedBidExpiryVerdict.Expired -> "expired"
                CachedBidExpiryVerdict.ClockRewound -> "clock_rewound"
                CachedBidExpiryVerdict.UntrustedClock -> "untrusted_clock"
            }
        }
        prefs.edit().remove(adUnitId).apply()
        trackMetric(TelemetryMetric.CachedBidDiscarded(adUnitId, reason))
        return null
    }

    fun stop() {
        stopped = true
    }

    private companion object {
        const val VERSION = "1"
    }
}
