/*
 * Runs one ad unit's server-side auction. Each call to auction first settles the load snapshot
 * (the one passed in, or a fresh read from the config), then builds the bid request in bidRequest,
 * sends it through bidApi and turns every seat's bids into Bid objects with parseBid, sorted by
 * rank. The only state kept between calls is bidOutcomes. The loader writes each finished
 * waterfall's results into it, and the next bid request reads them as "prevAuction", so outcomes
 * travel one auction late.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

/*
 * The bid request (OpenRTB 2.x shaped):
 *   {"id": auctionId, "imp": [{"id": "1", "tagid": adUnitId, "ext": {"adUnitName", "adType", "adaptive"?}}],
 *    "app", "device", "regs", "user" (BidSignalsProvider),
 *    "ext": {"appKey", "sdkVersion", "pubExtras", "bidTokens", "session", "prevAuction"?}}
 * The answer: 204 for no bid, or
 *   {"id": auctionId, "seatbid": [{"bid": [{"id", "impid", "price" (CPM, USD), "adm", "adomain", "mtype"?,
 *     "ext": {"network", "creativeType": "NATIVE"|"VAST", "ttl" (s), "rank", "placementId"?, "adapterExtras"?, "playerConfig"?}}]}],
 *    "ext": {"payload"}}
 */

/** Runs one ad unit's auctions: builds the bid request, sends it through [bidApi] and ranks the bids. */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtras: () -> Map<String, Any>,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val adaptiveRequestProvider: (() -> AdaptiveBannerRequest)? = null,
    private val auctionLoadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /** Where this ad unit's auctions leave their outcomes for the next bid request. */
    internal val bidOutcomes = BidOutcomes()

    /**
     * Runs auction [auctionId]; fails with NO_FILL when no bid comes back. [session] is the
     * session's ad counts, sent along.
     */
    suspend fun auction(
        auctionId: String,
        orchestrationId: String?,
        configPayload: String?,
        loadSnapshot: AuctionLoadSnapshot?,
        session: JSONObject?,
    ): CXResult<Auction> {
        // A snapshot handed in by the caller wins. Otherwise the provider is read, and a failure
        // such as a missing ad unit returns before any network call is made.
        val snapshot = loadSnapshot ?: when (val read = auctionLoadSnapshotProvider()) {
            is CXResult.Failure -> return read
            is CXResult.Success -> read.value
        }
        // An explicit configPayload overrides the snapshot's revision hash. The same context goes
        // to bidApi, so request telemetry and the bid events reported later share these ids.
        val context = TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            adType = adType.name,
            orchestrationId = orchestrationId,
            adUnitName = snapshot.adUnitName,
            configPayload = configPayload ?: snapshot.configPayload,
        )
        // A failure from the bid API is returned unchanged. Only a body string continues to
        // parsing.
        val body = when (val answer = bidApi.invoke(appKey, bidRequest(auctionId, snapshot.adUnitName, session), context)) {
            is CXResult.Failure -> return answer
            is CXResult.Success -> answer.value
        }
        // The time is taken as soon as the answer arrives, before parsing. Auction keeps it as
        // receivedAtElapsedMs, the base from which bid lifetimes are counted (bidDeadline in
        // CXAdLoader measures a replayed bid's TTL from it).
        val receivedAt = timeProvider.elapsedRealtime()
        // A body that is not a JSON object fails with NETWORK_INVALID_RESPONSE, carrying the
        // parser's message and exception.
        val response = try {
            JSONObject(body)
        } catch (e: Exception) {
            return CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Malformed bid response: ${e.message}", e)
        }
        // Bids of every seat are flattened into one list, and the fallback rank is the 1-based
        // position across all seats. For example, seat A with two bids and seat B with one give
        // fallback ranks 1, 2 and 3. A bid that parseBid drops still uses up its index. sortedBy
        // is stable, so equal ranks keep the order of the answer.
        val bids = response.optJSONArray("seatbid").objects()
            .flatMap { it.optJSONArray("bid").objects() }
            .mapIndexedNotNull { index, bid -> parseBid(bid, index + 1) }
            .sortedBy { it.rank }
        // This also covers an answer whose bids all named unknown networks, since those were
        // dropped above.
        if (bids.isEmpty()) return CloudXErrorCode.NO_FILL.toFailure("No bid for $adUnitId")
        // auctionPayload becomes an empty string when the answer has no "ext" or no "payload".
        // configPayload is the value already resolved for telemetry.
        return Auction(
            bids = bids,
            auctionId = auctionId,
            auctionPayload = response.optJSONObject("ext")?.optString("payload").orEmpty(),
            adUnitId = adUnitId,
            adUnitName = snapshot.adUnitName,
            adType = adType,
            receivedAtElapsedMs = receivedAt,
            bidOutcomes = bidOutcomes,
            orchestrationId = orchestrationId,
            configPayload = context.configPayload,
        ).toSuccess()
    }

    /**
     * Builds the request in the shape of the format comment above. The single impression always
     * has id "1" and carries this ad unit's id as tagid.
     */
    private suspend fun bidRequest(auctionId: String, adUnitName: String, session: JSONObject?): JSONObject {
        val impExt = JSONObject().put("adUnitName", adUnitName).put("adType", adType.name)
        // The adaptive banner request is read anew for each auction, and only when a provider was
        // given.
        adaptiveRequestProvider?.let { impExt.put("adaptive", it().toJson()) }
        val request = JSONObject()
            .put("id", auctionId)
            .put("imp", JSONArray().put(JSONObject().put("id", "1").put("tagid", adUnitId).put("ext", impExt)))
        // Adds the signal objects to the request in place. Its return value is not used.
        bidSignalsProvider.putSignals(request)
        // With org.json, put with a null value removes the key. So "bidTokens" is left out when
        // there is no refiller, "session" when none is given, and "prevAuction" when take()
        // returns null. The outcomes are read here while the request is built, so they are sent
        // even if this auction later fails.
        return request.put(
            "ext",
            JSONObject()
                .put("appKey", appKey)
                .put("sdkVersion", BuildConfig.SDK_VERSION_NAME)
                .put("pubExtras", JSONObject(pubBidRequestExtras()))
                .put("bidTokens", bidTokenRefiller?.tokens(adType.toCloudXAdFormat(), adUnitId))
                .put("session", session)
                .put("prevAuction", bidOutcomes.take()),
        )
    }
}

/** A bid of the answer as [Bid]; null for a network the SDK does not know. [fallbackRank] applies when it names no rank. */
internal fun parseBid(json: JSONObject, fallbackRank: Int): Bid? {
    val ext = json.optJSONObject("ext") ?: JSONObject()
    val networkName = ext.optString("network", AdNetwork.CloudX.networkName)
    val network = AdNetwork.fromNetworkName(networkName) ?: return null
    // The bid id is required: getString throws when it is absent. "price" is a CPM, so it is
    // divided by 1000; 2.5 becomes 0.0025 per impression, and a missing price gives 0.
    // creativeType must match an enum name exactly, or it is null. mtype is passed only when the
    // key exists. A ttl that is missing, zero or negative falls back to DEFAULT_BID_TTL, while 30
    // becomes 30 seconds. A blank placementId becomes null. Adapter extras are turned into
    // strings. The whole bid JSON is kept as bidPayload.
    return Bid(
        id = json.getString("id"),
        adNetwork = network,
        networkNameRaw = networkName,
        rank = ext.optInt("rank", fallbackRank),
        price = json.optDouble("price", 0.0) / 1000.0,
        adm = json.optString("adm"),
        creativeType = CreativeType.entries.firstOrNull { it.name == ext.optString("creativeType") },
        mtype = OpenRtbMarkupType.fromCode(if (json.has("mtype")) json.optInt("mtype") else null),
        effectiveTtl = ext.optLong("ttl").takeIf { it > 0 }?.seconds ?: DEFAULT_BID_TTL,
        adapterExtras = ext.optJSONObject("adapterExtras")?.let { extras ->
            extras.keys().asSequence().associateWith { extras.optString(it) }
        }.orEmpty(),
        adomain = json.optJSONArray("adomain")?.let { domains -> (0 until domains.length()).map(domains::getString) }.orEmpty(),
        placementId = ext.optString("placementId").ifBlank { null },
        bidPayload = json.toString(),
        playerConfig = ext.optJSONObject("playerConfig")?.let(PlayerConfig::fromJson),
    )
}

/**
 * A missing array gives an empty list, and entries that are not objects are skipped rather than
 * failing the parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)
