package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.initialization.SessionServices
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One SDK session, built by a successful init attempt: its config, services and the callbacks that
 * stop what the attempt started. [activate] publishes it; [discard] ends it.
 */
internal class CXSdkContext(
    val configuration: CloudXSdkConfiguration,
    val configService: ConfigService,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val waterfallStartCoordinator: WaterfallRequestStartCoordinator?,
    val bidTokenCoalescer: BidTokenCollectionCoalescer?,
    private val stopCallbacks: List<() -> Unit>,
    /** Adapters, bid tokens and optional services of the session. */
    val sessionServices: SessionServices? = null,
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {
    private val activated = AtomicBoolean(false)
    private val discarded = AtomicBoolean(false)

    /** Attaches the session's metrics tracker, which sends the metrics queued during init. */
    fun activate() {
        if (activated.compareAndSet(false, true)) telemetryMetricsCollector.attachTracker(metricsTelemetryTracker)
    }

    /**
     * Runs the stop callbacks, once. The services stay reachable, so deinitialize can still cancel
     * them after this.
     */
    fun discard() {
        if (!discarded.compareAndSet(false, true)) return
        stopCallbacks.forEach { stop -> runCatching(stop) }
    }
}
