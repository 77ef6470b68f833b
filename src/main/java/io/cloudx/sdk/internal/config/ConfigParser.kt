/*
 * Turns the init server's config JSON text into a Config. parseConfig wraps parseConfigCandidate
 * and reports both a thrown exception and a blank auction endpoint as NETWORK_INVALID_RESPONSE
 * failures. parseConfigCandidate parses mediators first, because each ad unit's load plan is built
 * against that list, then maps bidders, ad units, device flags and the optional top-level fields.
 * The small JSONObject helpers at the end turn absent, JSON null or blank values into null or an
 * empty list, so most missing or wrongly typed fields are defaulted or skipped rather than failing
 * the whole parse.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

/*
 * The init server's config answer:
 * {
 *   "revision": {"v": 3, "h": "abc", "a": 1},          // optional, ConfigRevision
 *   "auctionEndpointUrl": "https://...",                 // required
 *   "inSessionConfigApplyEnabled": false,                // optional
 *   "accountName": "...", "country": "US",
 *   "metricsEndpointUrl", "sdkAdRevenueEndpointUrl", "arbiterEndpointUrl", "neftaInitUrl", "remoteLogEndpointUrl": URLs or absent,
 *   "arbiterTimeoutMs": 500,
 *   "deviceConfig": {"optimisticLoadingEnabled", "omidInlineVideoEnabled", "inlineVideoMuteEnabled"},
 *   "bidders": [{"networkName": "GoogleWaterfall", "initData": {...}, "bidRequestExtrasTimeoutMs",
 *                "tokenMaxAgeMs", "tokenStrategy": "AFTER_INIT"}],
 *   "mediators": [...],                                  // see MediatorConfigParser.kt
 *   "adUnits": [{"id", "name", "format": banner|mrec|interstitial|rewarded|app_open|native,
 *                "bidResponseTimeoutMillis", "adapterLoadTimeoutMillis", "bidRequestMaxRetries",
 *                "adLoadFallbackTimeoutMillis", "refreshRateMillis", "autoRefreshDisabled", "loadPlan",
 *                "cacheEnabled" (full-screen formats hold several loaded ads)}],
 *   "core": {...}                                        // passed to the native core as JSON text
 * }
 */
private const val COMPONENT = "ConfigParser"

/** Parses the init server's answer; a config without an auction endpoint fails for good. */
internal fun parseConfig(json: String): CXResult<Config> = try {
    val config = parseConfigCandidate(json)
    // isBlank also rejects a whitespace-only URL, and optString gives an empty value for an absent
    // key, so both cases fail here with MissingAuctionEndpointException as the cause and no
    // message.
    if (config.auctionEndpointUrl.isBlank()) {
        toFailure(CloudXErrorCode.NETWORK_INVALID_RESPONSE, cause = MissingAuctionEndpointException())
    } else {
        config.toSuccess()
    }
} catch (e: Exception) {
    // Any exception gets the same error code as a missing endpoint, so callers can tell the two
    // apart only by the message and the cause.
    toFailure(CloudXErrorCode.NETWORK_INVALID_RESPONSE, "Malformed config: ${e.message}", e)
}

/**
 * Parses a config as it stands, an absent auction endpoint giving "" (the store rejects such a
 * candidate). Throws [org.json.JSONException] when the text is not a JSON object.
 */
internal fun parseConfigCandidate(json: String): Config {
    // The JSONObject constructor throws when the text is not a single JSON object, for example a
    // top-level array such as "[]".
    val root = JSONObject(json)
    // The result may be null; the mediators field below turns it into an empty list, while
    // parseAdUnit receives it as it is.
    val mediators = root.parseMediators()
    // adUnits is keyed by id, so a later unit with a repeated id replaces an earlier one.
    // inSessionConfigApplyEnabled stays null when the key is absent, keeping "not sent" distinct
    // from false. coreConfigJson is null when "core" is absent or is not an object.
    return Config(
        auctionEndpointUrl = root.optString("auctionEndpointUrl"),
        bidders = root.objects("bidders").mapNotNull { bidder ->
            val network = AdNetwork.fromNetworkName(bidder.optString("networkName"))
                ?: return@mapNotNull null.also { CXLogger.w(COMPONENT, "Unknown bidder ${bidder.optString("networkName")}") }
            // Reached only for a known network, because unknown names were logged and skipped just
            // above. toMap keeps the last of several entries for the same network. A missing
            // initData becomes an empty bundle, and tokenStrategy must match an enum name exactly,
            // case included, or it is null.
            network to Config.Bidder(
                initData = (bidder.optJSONObject("initData") ?: JSONObject()).toBundle(),
                bidRequestExtrasTimeoutMs = bidder.longOrNull("bidRequestExtrasTimeoutMs"),
                tokenMaxAgeMs = bidder.longOrNull("tokenMaxAgeMs"),
                tokenStrategy = TokenStrategy.entries.firstOrNull { it.name == bidder.stringOrNull("tokenStrategy") },
            )
        }.toMap(),
        adUnits = root.objects("adUnits").mapNotNull { it.parseAdUnit(mediators) }.associateBy { it.id },
        mediators = mediators.orEmpty(),
        deviceConfig = root.optJSONObject("deviceConfig").let { device ->
            val defaults = Config.DeviceConfig()
            // Each flag falls back to the DeviceConfig default both when the deviceConfig object
            // is absent (device is null) and when the key is missing inside it.
            Config.DeviceConfig(
                optimisticLoadingEnabled = device?.optBoolean("optimisticLoadingEnabled", defaults.optimisticLoadingEnabled) ?: defaults.optimisticLoadingEnabled,
                omidInlineVideoEnabled = device?.optBoolean("omidInlineVideoEnabled", defaults.omidInlineVideoEnabled) ?: defaults.omidInlineVideoEnabled,
                inlineVideoMuteEnabled = device?.optBoolean("inlineVideoMuteEnabled", defaults.inlineVideoMuteEnabled) ?: defaults.inlineVideoMuteEnabled,
            )
        },
        configRevision = ConfigRevision.fromJson(root.optJSONObject("revision")),
        inSessionConfigApplyEnabled = if (root.has("inSessionConfigApplyEnabled")) root.optBoolean("inSessionConfigApplyEnabled") else null,
        accountName = root.stringOrNull("accountName"),
        country = root.stringOrNull("country"),
        metricsEndpointUrl = root.stringOrNull("metricsEndpointUrl"),
        sdkAdRevenueEndpointUrl = root.stringOrNull("sdkAdRevenueEndpointUrl"),
        arbiterEndpointUrl = root.stringOrNull("arbiterEndpointUrl"),
        arbiterTimeoutMs = root.longOrNull("arbiterTimeoutMs"),
        neftaInitUrl = root.stringOrNull("neftaInitUrl"),
        remoteLogEndpointUrl = root.stringOrNull("remoteLogEndpointUrl"),
        coreConfigJson = root.optJSONObject("core")?.toString(),
    )
}

/**
 * Returns null for a unit with no usable id or an unknown format; the caller's mapNotNull drops
 * such units.
 */
private fun JSONObject.parseAdUnit(mediators: List<Config.Mediator>?): Config.AdUnit? {
    // stringOrNull treats blank as missing, so an id of only spaces drops the unit; name falls
    // back to the id.
    val id = stringOrNull("id") ?: return null
    // Defaults are 10000 ms for both timeouts, zero retries and caching off.
    // adLoadFallbackTimeoutMillis is read as any JSON number and narrowed to Int, and it stays
    // null when absent.
    val settings = Config.AdUnitSettings(
        id = id,
        name = optString("name", id),
        bidResponseTimeoutMillis = optInt("bidResponseTimeoutMillis", 10_000),
        adapterLoadTimeoutMillis = optInt("adapterLoadTimeoutMillis", 10_000),
        bidRequestMaxRetries = optInt("bidRequestMaxRetries", 0),
        adLoadFallbackTimeoutMillis = longOrNull("adLoadFallbackTimeoutMillis")?.toInt(),
        loadPlan = parseLoadPlan(id, mediators),
        cacheEnabled = optBoolean("cacheEnabled", false),
    )
    // These two fields are read for every unit, but only the banner and MREC branches use them;
    // the refresh rate defaults to 30000 ms.
    val refreshRateMillis = optInt("refreshRateMillis", 30_000)
    val autoRefreshDisabled = optBoolean("autoRefreshDisabled", false)
    // Matching is exact and case-sensitive: "Banner" falls to else, which logs the format and
    // returns null.
    return when (optString("format")) {
        "banner" -> Config.AdUnit.AdView.Banner(settings, refreshRateMillis, autoRefreshDisabled)
        "mrec" -> Config.AdUnit.AdView.MREC(settings, refreshRateMillis, autoRefreshDisabled)
        "interstitial" -> Config.AdUnit.Interstitial(settings)
        "rewarded" -> Config.AdUnit.Rewarded(settings)
        "app_open" -> Config.AdUnit.AppOpen(settings)
        "native" -> Config.AdUnit.Native(settings)
        else -> null.also { CXLogger.w(COMPONENT, "Ad unit $id has an unknown format '${optString("format")}'") }
    }
}

/**
 * An absent or non-array field gives an empty list, and non-object elements are skipped, so
 * [{"id":"a"}, 5, null] yields one object.
 */
private fun JSONObject.objects(field: String): List<JSONObject> {
    val array: JSONArray = optJSONArray(field) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

/**
 * isNull is true for both an absent key and JSON null. Non-string values come back as their text,
 * so 42 becomes "42", and blank strings become null.
 */
private fun JSONObject.stringOrNull(field: String): String? =
    if (isNull(field)) null else optString(field).takeIf { it.isNotBlank() }

/**
 * Only JSON numbers count: a quoted "500" gives null, while 500.9 gives 500 because toLong
 * truncates.
 */
private fun JSONObject.longOrNull(field: String): Long? =
    if (isNull(field)) null else (opt(field) as? Number)?.toLong()
