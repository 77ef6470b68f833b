package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResults
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Records a replaced tracker had not delivered yet, for its successor to send. */
internal class IlrdCarryState(val pending: List<JSONObject>)

/**
 * Turns the ILRD providers' revenue records into revenue posts: each record is attributed to the
 * auction or mediator impression of its ad unit, queued and sent in order. A record the endpoint
 * does not take stays queued for the next send, or for the tracker that replaces this one.
 */
internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val auctionResults: AuctionResults,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry,
) {
    private val logger = CXLogger.forComponent("IlrdTracker")
    private val scope = ThreadUtils.createIOScope("IlrdTracker")
    private val pending = ConcurrentLinkedQueue<JSONObject>()
    private val sendMutex = Mutex()

    init {
        ilrdService.start(::onRecord)
    }

    /** Publisher-reported revenue (`CloudX.reportRevenue`). */
    fun reportPublisherRevenue(data: CloudXRevenueData) = publisherReportedIlrd.report(data)

    private fun onRecord(provider: IlrdProvider, data: CloudXRevenueData) {
        val adUnitId = data.adUnitId
        val payload = adUnitId?.let { auctionResults.payloadFor(it) ?: orchestratorImpressionRegistry.payloadFor(it) }
        pending.add(
            JSONObject()
                .put("platform", provider.platform.name)
                .put("revenuePlatform", data.platform.name)
                .put("accountName", provider.accountName)
                .put("revenue", data.revenue)
                .put("currencyCode", data.currencyCode ?: "USD")
                .put("adFormat", data.adFormat)
                .put("precision", data.precision?.name)
                .put("networkName", data.networkName)
                .put("adUnitId", adUnitId)
                .put("thirdPartyAdPlacementId", data.thirdPartyAdPlacementId)
                .put("creativeId", data.creativeId)
                .put("networkPlacement", data.networkPlacement)
                .put("countryCode", data.countryCode)
                .put("userSegment", data.userSegment)
                .put("auctionPayload", payload),
        )
        flush()
    }

    private fun flush() {
        scope.launch {
            sendMutex.withLock {
                while (true) {
                    val next = pending.peek() ?: break
                    if (!ilrdService.send(next)) {
                        eventTelemetryTracker.trackError("ILRD post failed", next.optString("platform"))
                        break
                    }
                    pending.remove(next)
                }
            }
        }
    }

    /** Stops this tracker and returns what it had not delivered. */
    fun handOff(): IlrdCarryState? {
        stop()
        return pending.toList().takeIf { it.isNotEmpty() }?.let(::IlrdCarryState)
    }

    fun adopt(state: IlrdCarryState) {
        pending.addAll(state.pending)
        flush()
    }

    fun stop() {
        ilrdService.stop()
        scope.cancel()
        logger.d("ILRD tracker stopped with ${pending.size} records pending")
    }
}
