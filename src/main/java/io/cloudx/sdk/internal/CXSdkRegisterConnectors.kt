package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver

/**
 * Registers the optional ad revenue connector and attaches integration telemetry, if they resolve.
 */
internal fun CXSdk.registerConnectors(sdkContext: CXSdkContext) {
    // Optional ad revenue connector
    AdRevenueConnectorResolver.resolveAndRegister(metricsTelemetryTracker = sdkContext.metricsTelemetryTracker)
    // Optional integration telemetry
    IntegrationTelemetryResolver.resolveAndAttach(sdkContext.eventTelemetryTracker)
}
