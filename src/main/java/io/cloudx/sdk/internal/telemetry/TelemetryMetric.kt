package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.renderer.RendererTelemetryContext

/** A measurement sent to the telemetry endpoint; [name] says what it measures. */
sealed class TelemetryMetric(val name: String) {
    data class SdkInit(val durationMs: Long, val error: TelemetryError?) : TelemetryMetric("sdk_init")

    data class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("sdk_init_request")

    data class BidRequest(
        val http: TelemetryHttp,
        val auction: TelemetryAuctionContext?,
        val mediatorAttemptPayload: String,
    ) : TelemetryMetric("bid_request")

    data class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("arbiter_request")

    data class AdapterDiscoveryFailure(val className: String, val error: TelemetryError) :
        TelemetryMetric("adapter_discovery_failure")

    data class ConfigApplied(
        val source: String,
        val result: String,
        val generation: Int,
        val version: Long?,
        val hash: String?,
        val hotChanged: List<String>,
    ) : TelemetryMetric("config_applied")

    data class ConfigDrift(val paths: List<String>, val generation: Int) : TelemetryMetric("config_drift")

    data class ConfigCandidateRejected(val source: String, val cause: String) : TelemetryMetric("config_candidate_rejected")

    data class InitHostPin(val host: String, val elapsedMs: Long, val providerId: String?, val priorFailure: String?) :
        TelemetryMetric("init_host_pin")

    data class ShowStallRecovered(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String,
        val bidPayload: String,
        val mediatorAttemptPayload: String,
        val stuckMs: Long,
    ) : TelemetryMetric("show_stall_recovered")

    /** A loaded ad expired before it was shown; [source] says where that was noticed. */
    data class AdExpired(val auction: TelemetryAuctionContext?, val bidPayload: String, val source: Source) :
        TelemetryMetric("ad_expired") {
        enum class Source { HELD, SHOW, NATIVE }
    }

    data class CachedBidDiscarded(val adUnitId: String, val reason: String) : TelemetryMetric("cached_bid_discarded")

    /** A renderer's [event] for the bid of [context]. */
    data class RendererEvent(
        val context: RendererTelemetryContext,
        val event: String,
        val reason: String?,
        val subsystem: String?,
        val errorCode: Int?,
        val durationMs: Long?,
    ) : TelemetryMetric("renderer_event")
}

/** An error as telemetry reports it: the numeric code, the message and the cause chain. */
data class TelemetryError(val code: Int, val message: String, val cause: String)

/** One HTTP call: its duration, status (null when no answer came) and body sizes. */
data class TelemetryHttp(
    val durationMs: Long,
    val httpCode: Int?,
    val requestSize: Long?,
    val responseSize: Long?,
    val error: TelemetryError?,
)

/** The auction (or mediator attempt) a measurement belongs to. */
data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val adType: String,
    val orchestrationId: String? = null,
    val adUnitName: String? = null,
    val mediatorName: String? = null,
    val configPayload: String? = null,
    val networkName: String? = null,
)

fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(code.code, message, cause.formatCauseChain())

/** "Type: message" of the throwable and each of its causes, joined by " <- "; "" for null. */
fun Throwable?.formatCauseChain(): String =
    generateSequence(this) { it.cause.takeIf { cause -> cause !== it } }
        .take(8)
        .joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
