package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Build
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.initialization.BidTokenWiringSeam
import io.cloudx.sdk.internal.initialization.collectBidToken
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends a bid request to the auction endpoint the config names. */
internal fun interface BidApi {
    /** The answer's body; a 204 fails with NO_FILL (or the status its X-CloudX-Status header names). */
    suspend fun invoke(appKey: String, request: JSONObject, auction: TelemetryAuctionContext): CXResult<String>
}

/**
 * The ad unit's bid API: posts to the auction endpoint of the current config, within the ad
 * unit's bid response timeout and retries. Each call is measured as a BidRequest metric.
 */
internal fun createBidApi(
    context: Context,
    configStore: ConfigStore,
    adUnit: Config.AdUnit,
    eventTelemetryTracker: EventTelemetryTracker,
    signalSink: AuctionConfigSignalSink,
): BidApi = BidApi { appKey, request, auction ->
    val httpRequest = Request.Builder()
        .url(configStore.current.config.auctionEndpointUrl)
        .withBearerAuth(appKey)
        .withPayloadVersionV3()
        .tag(CXRequestType::class.java, CXRequestType.BID)
        .tag(TelemetryAuctionContext::class.java, auction)
        .post(request.toString().toRequestBody(JSON_MEDIA_TYPE))
        .build()
    val noContent = standardCloudXNoContentHandler()
    executeRequest(
        CloudXHttpClient.instance,
        httpRequest,
        retry = RetryStrategy.Fixed(adUnit.bidRequestMaxRetries, 0),
        timeoutMs = adUnit.bidResponseTimeoutMillis.toLong(),
        onOk = { _, body -> body.toSuccess() },
        onNoContent = { response, body -> noContent(response, body) },
    ).also { result ->
        val error = result.failureOrNull()
        if (error != null && error.code != CloudXErrorCode.NO_FILL) {
            eventTelemetryTracker.trackError("Bid request failed", error.formattedMessage)
        }
    }
}

/** Where the auction's config signals go; nothing in the SDK listens to them yet. */
internal interface AuctionConfigSignalSink {
    companion object {
        val none: AuctionConfigSignalSink = object : AuctionConfigSignalSink {}
    }
}

/** The app, device and privacy signals a bid request carries, as its OpenRTB `app`, `device`, `regs` and `user`. */
internal class BidSignalsProvider(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val privacyPrefs = appContext.getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE)

    suspend fun putSignals(request: JSONObject) {
        val app = AppInfoProvider.instance(appContext).get()
        val ifa = AdvertisingIdProvider.instance(appContext).getAdvertisingId()
        request.put("app", JSONObject().put("bundle", app.packageName).put("name", app.appName).put("ver", app.appVersion))
        request.put(
            "device",
            JSONObject()
                .put("ifa", ifa.advertisingId)
                .put("lmt", if (ifa.isLimitAdTrackingEnabled) 1 else 0)
                .put("os", "android")
                .put("osv", Build.VERSION.RELEASE)
                .put("make", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("carrier", MobileCarrierProvider.instance(appContext).get())
                .put("ua", UserAgentProvider.instance(appContext).get())
                .put("ext", JSONObject().put("connectionType", ConnectionInfoProvider.instance(appContext).connectionType())),
        )
        val iab = PrivacyForwarder.IAB_KEYS.associateWith { privacyPrefs.getString(it, null) }
        request.put(
            "regs",
            JSONObject()
                .put("coppa", ManualPrivacyState.isAgeRestrictedUser?.let { if (it) 1 else 0 })
                .put("gpp", iab["IABGPP_HDR_GppString"])
                .put("ext", JSONObject().put("us_privacy", iab["IABUSPrivacy_String"]).put("doNotSell", ManualPrivacyState.isDoNotSell)),
        )
        request.put(
            "user",
            JSONObject().put("ext", JSONObject().put("consent", iab["IABTCF_TCString"]).put("hasUserConsent", ManualPrivacyState.hasUserConsent)),
        )
    }
}

/**
 * Collects a fresh bid token from every bidder whose adapter provides one (through the session's
 * [seam]), each within its bidder's [extrasTimeoutMs]; a token not in time is left out.
 */
internal class BidTokenRefiller(
    private val seam: BidTokenWiringSeam,
    private val extrasTimeoutMs: (AdNetwork) -> Long,
) {
    /** Tokens by network name, each as the JSON of its bundle. */
    suspend fun tokens(format: CloudXAdFormat, placementId: String): JSONObject = coroutineScope {
        val collected = seam.providers.keys.map { network ->
            async {
                network to withTimeoutOrNull(extrasTimeoutMs(network)) {
                    collectBidToken(seam, network, format, placementId).successOrNull()
                }
            }
        }.awaitAll()
        JSONObject().apply {
            collected.forEach { (network, token) -> token?.let { put(network.networkName, it.toJson()) } }
        }
    }

    @Suppress("DEPRECATION")
    private fun Bundle.toJson(): JSONObject = JSONObject().also { json -> keySet().forEach { json.put(it, get(it)?.toString()) } }
}
