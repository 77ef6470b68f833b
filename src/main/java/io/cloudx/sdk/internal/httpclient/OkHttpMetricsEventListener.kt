/*
 * Times each OkHttp call and reports it as a telemetry metric. callStart records a monotonic start
 * mark and reads the request type, auction context and mediator payload from the request's tags.
 * The body and header events then store sizes and the status code in fields. At the end, callEnd
 * or callFailed builds the metric through toTelemetryMetric and hands it to the collector.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError

import java.io.IOException
import java.io.InterruptedIOException

import kotlin.time.TimeSource

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class OkHttpMetricsEventListener(
    private val telemetryCollector: TelemetryMetricsCollector
) : EventListener() {

    companion object {
        /**
         * Uses the shared collector by default and builds a new listener for every call, so the
         * mutable fields below never mix data from two calls.
         */
        fun factory(telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance): Factory =
            Factory { OkHttpMetricsEventListener(telemetryCollector) }
    }

    private var httpCode: Int? = null
    private var requestBodyBytes: Long = 0L
    private var responseBodyBytes: Long = 0L
    private var requestType: CXRequestType? = null
    private var auction: TelemetryAuctionContext? = null
    /**
     * Stays empty when the request carries no MediatorAttemptPayloadTag.
     */
    private var mediatorAttemptPayload: String = ""
    /**
     * Set only in callStart, so elapsed time is measured from the moment the call began.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        val request = call.request()
        requestType = request.tag(CXRequestType::class.java)
        auction = request.tag(TelemetryAuctionContext::class.java)
        mediatorAttemptPayload = request.tag(MediatorAttemptPayloadTag::class.java)?.value ?: ""
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        // Requests without a CXRequestType tag are never reported.
        val type = requestType ?: return
        // The mark is null only if callStart did not run, and then nothing is tracked.
        callStartMark?.let { mark ->
            val duration = mark.elapsedNow().inWholeMilliseconds
            telemetryCollector.track(
                type.toTelemetryMetric(
                    durationMs = duration,
                    httpCode = httpCode,
                    requestSize = requestBodyBytes.takeIf { it > 0L },
                    responseSize = responseBodyBytes.takeIf { it > 0L },
                )
            )
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val type = requestType ?: return
        // Track failed metric only for InterruptedIOException or type 'Config' -- not interested in other failures
        if (ioe is InterruptedIOException || type == CXRequestType.CONFIG) {
            callStartMark?.let { mark ->
                val duration = mark.elapsedNow().inWholeMilliseconds
                telemetryCollector.track(
                    type.toTelemetryMetric(
                        durationMs = duration,
                        requestSize = requestBodyBytes.takeIf { it > 0L },
                        error = ioe.toCloudXError().toTelemetryError(),
                    )
                )
            }
        }
    }

    private fun CXRequestType.toTelemetryMetric(
        durationMs: Long,
        httpCode: Int? = null,
        requestSize: Long? = null,
        responseSize: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric {
        val http = TelemetryHttp(
            durationMs = durationMs,
            httpCode = httpCode,
            requestSize = requestSize,
            responseSize = responseSize,
            error = error,
        )
        // Each request type maps to its own metric. Only BID carries the auction context and
        // mediator payload captured in callStart.
        return when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(
                http = http,
            )

            CXRequestType.BID -> TelemetryMetric.BidRequest(
                http = http,
                auction = auction,
                mediatorAttemptPayload = mediatorAttemptPayload,
            )

            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(
                http = http,
            )
        }
    }
}
