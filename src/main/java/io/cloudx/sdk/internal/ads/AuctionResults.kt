package io.cloudx.sdk.internal.ads

import java.util.concurrent.ConcurrentHashMap

/** The last CloudX auction's payload per ad unit, which revenue records are attributed to. */
internal class AuctionResults {
    private val payloads = ConcurrentHashMap<String, String>()

    fun record(adUnitId: String, auctionPayload: String) {
        payloads[adUnitId] = auctionPayload
    }

    fun payloadFor(adUnitId: String): String? = payloads[adUnitId]
}
