package io.cloudx.sdk.internal.mediator

import java.util.concurrent.ConcurrentHashMap

/** The telemetry payload of the last mediator impression per ad unit, which revenue records are attributed to. */
internal class OrchestratorImpressionRegistry {
    private val payloads = ConcurrentHashMap<String, String>()

    fun record(adUnitId: String, payload: String) {
        payloads[adUnitId] = payload
    }

    fun payloadFor(adUnitId: String): String? = payloads[adUnitId]
}
