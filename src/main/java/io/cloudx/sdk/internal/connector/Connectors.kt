package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * An optional connector library: its `INSTANCE` object, found by class name, receives the
 * session's metrics tracker.
 */
interface CloudXMetricsConnector {
    fun register(metricsTelemetryTracker: MetricsTelemetryTracker)
}

/** An optional integration-telemetry library, found by class name, that reports through the event tracker. */
interface CloudXEventsConnector {
    fun attach(eventTelemetryTracker: EventTelemetryTracker)
}

private val logger = CXLogger.forComponent("Connectors")

private fun resolve(className: String): Any? = AdapterObjectLoader.load(className, logger)

/** The ad revenue connector (`io.cloudx.connector.adrevenue.AdRevenueConnector`), when present. */
internal object AdRevenueConnectorResolver {
    fun resolveAndRegister(metricsTelemetryTracker: MetricsTelemetryTracker) {
        (resolve("io.cloudx.connector.adrevenue.AdRevenueConnector") as? CloudXMetricsConnector)
            ?.register(metricsTelemetryTracker)
    }
}

/** The ad quality connector (`io.cloudx.connector.adquality.AdQualityConnector`), when present. */
internal object AdQualityConnectorResolver {
    fun resolveAndRegister(metricsTelemetryTracker: MetricsTelemetryTracker) {
        val connector = resolve("io.cloudx.connector.adquality.AdQualityConnector")
        (connector as? CloudXMetricsConnector)?.register(metricsTelemetryTracker)
        AdQualityGateHolder.set(connector as? CloudXAdQualityGate)
    }
}

/** Integration telemetry (`io.cloudx.connector.integration.IntegrationTelemetry`), when present. */
internal object IntegrationTelemetryResolver {
    fun resolveAndAttach(eventTelemetryTracker: EventTelemetryTracker) {
        (resolve("io.cloudx.connector.integration.IntegrationTelemetry") as? CloudXEventsConnector)
            ?.attach(eventTelemetryTracker)
    }
}

/** The ad-quality gate loads consult: the ad quality connector, when it is one. */
internal object AdQualityGateHolder {
    @Volatile private var gate: CloudXAdQualityGate? = null

    fun get(): CloudXAdQualityGate? = gate

    fun set(value: CloudXAdQualityGate?) {
        gate = value
    }

    /**
     * Called for an ad the gate judged that is destroyed before it was handed out; a gate has no
     * call to hear it ([CloudXAdQualityGate] only evaluates), so nothing is passed on.
     */
    fun notifyDestroyed(wrapper: Any?) = Unit
}
