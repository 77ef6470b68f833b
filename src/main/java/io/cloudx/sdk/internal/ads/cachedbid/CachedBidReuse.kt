package io.cloudx.sdk.internal.ads.cachedbid

import android.content.Context
import android.os.SystemClock
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.BidOutcome
import io.cloudx.sdk.internal.ads.BidOutcomes
import io.cloudx.sdk.internal.ads.parseBid
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Whether the device takes its wall time from the network, so that it can be trusted. */
interface AutoTimeProvider {
    fun isAutoTime(): Boolean
}

/**
 * A winning bid kept for reuse in a later session: [bid] is its response (the bid's JSON with its
 * auction and bid outcomes), [savedAtWallMs] when it was received.
 */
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

    /** Ad units whose winner this session saved: its ad is still held here, so the bid is not offered again. */
    private val savedThisSession = ConcurrentHashMap.newKeySet<String>()

    fun start() {
        prefs.all.keys.forEach { adUnitId -> freshOrDiscard(adUnitId) }
    }

    fun save(record: CachedBidRecord) {
        if (stopped) return
        val json = JSONObject().put("network", record.network.name).put("bid", record.bid)
            .put("savedAtWallMs", record.savedAtWallMs).put("ttlMs", record.effectiveTtlMs).put("v", VERSION)
        prefs.edit().putString(record.adUnitId, json.toString()).apply()
        savedThisSession += record.adUnitId
    }

    /** Drops the ad unit's saved winner once its ad, bid [bidId], made an impression: a shown bid is used up. */
    fun forget(adUnitId: String, bidId: String) {
        val saved = (read(adUnitId) as? CachedBidRead.Found)?.record ?: return
        if (runCatching { JSONObject(saved.bid).getJSONObject("bid").getString("id") }.getOrNull() == bidId) {
            prefs.edit().remove(adUnitId).apply()
        }
    }

    /** Saves the winner [bid] of [auction] with the outcomes its load registered, for a later load to replay. */
    fun onWinnerLoaded(
        adUnitId: String,
        adUnitName: String,
        adType: AdType,
        auction: Auction,
        bid: Bid,
        registeredOutcomes: List<BidOutcome>,
    ) {
        val response = JSONObject()
            .put("auctionId", auction.auctionId)
            .put("auctionPayload", auction.auctionPayload)
            .put("adUnitName", adUnitName)
            .put("adType", adType.name)
            .put("bid", JSONObject(bid.bidPayload))
            .put("outcomes", JSONArray(registeredOutcomes.map { it.toJson() }))
        val savedAtWallMs = cachedBidSavedAtWallMs(auction.receivedAtElapsedMs, SystemClock.elapsedRealtime(), wallNowMs())
        save(CachedBidRecord(adUnitId, bid.adNetwork, response.toString(), savedAtWallMs, bid.effectiveTtl.inWholeMilliseconds))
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
        if (stopped || adUnitId in savedThisSession) return null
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

/**
 * The saved winner as a one-bid auction received when the bid first was (its age taken from wall
 * time), with the outcomes to commit when it loads; null when the record cannot be read.
 */
internal fun CachedBidRecord.toReplayedAuction(
    adType: AdType,
    bidOutcomes: BidOutcomes,
    orchestrationId: String?,
    timeProvider: TimeProviderService,
): Pair<Auction, List<BidOutcome>>? = runCatching {
    val saved = JSONObject(bid)
    val outcomes = saved.getJSONArray("outcomes").let { array -> (0 until array.length()).map { BidOutcome.fromJson(array.getJSONObject(it)) } }
    val ageMs = timeProvider.currentTime() - savedAtWallMs
    val receivedAt = backdatedReceivedAtElapsedMs(timeProvider.elapsedRealtime(), effectiveTtlMs, effectiveTtlMs - ageMs)
    Auction(
        bids = listOf(parseBid(saved.getJSONObject("bid"), 1)!!),
        auctionId = saved.getString("auctionId"),
        auctionPayload = saved.getString("auctionPayload"),
        adUnitId = adUnitId,
        adUnitName = saved.optString("adUnitName"),
        adType = adType,
        receivedAtElapsedMs = receivedAt,
        bidOutcomes = bidOutcomes,
        orchestrationId = orchestrationId,
    ) to outcomes
}.getOrNull()
