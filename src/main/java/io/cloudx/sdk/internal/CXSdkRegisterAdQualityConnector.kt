package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.connector.AdQualityConnectorResolver

/**
 * Resolves the optional Ad Quality connector and registers it with the metrics tracker.
 */
internal fun CXSdk.registerAdQualityConnector(sdkContext: CXSdkContext) {
    AdQualityConnectorResolver.resolveAndRegister(metricsTelemetryTracker = sdkContext.metricsTelemetryTracker)
}
