package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Singleton collector for telemetry metrics. Provides global access to track metrics
 * without passing tracker instances through the object hierarchy.
 * Usage: TelemetryMetricsCollector.instance.track(metric)
 *
 * The collector starts empty; MetricsTelemetryTracker is attached later via attachTracker().
 * Metrics recorded before tracker attachment are held in a bounded queue and flushed
 * when the tracker becomes available.
 */
@Suppress("NewApi", "DEPRECATION")
class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields::read,
) {

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /**
         * Lazily-initialized singleton.
         */
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }
    }

    private val logger: CloudXLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    // NOT volatile: only written and read inside `scope.launch { }`, so coroutine
    // sequencing already gives visibility.
    private var tracker: MetricsTelemetryTracker? = null

    // Guarded by the same scope as `tracker`, so mutation needs no lock.
    private val pendingMetrics = mutableListOf<Pair<TelemetryMetric, LiveTelemetryFields>>()

    /**
     * Attach the real tracker and flush pending metrics.
     * Thread-safe - can be called from any thread.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // Queued metrics are replayed before tracker is set. Once it is set, later metrics go
        // straight to the tracker instead of the queue.
        scope.launch {
            pendingMetrics.forEach { (metric, fields) -> metricsTelemetryTracker.track(metric, fields) }
            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detach the active tracker. Pending metrics are dropped by default.
     */
    fun detachTracker(clearPending: Boolean = true) {
        scope.launch {
            tracker = null
            // With clearPending false, queued metrics survive and are replayed by the next
            // attachTracker call.
            if (clearPending) {
                pendingMetrics.clear()
            }
        }
    }

    /**
     * Stop the tracker, detach it if it is still the attached one, and flush it
     * in the background.
     */
    fun retireTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // stop() runs right away on the caller's thread. Only the detach and the flush wait for
        // the scope.
        metricsTelemetryTracker.stop()
        scope.launch {
            // Identity check: if a different tracker was attached in the meantime, it stays
            // attached.
            if (tracker === metricsTelemetryTracker) {
                tracker = null
            }
            metricsTelemetryTracker.flushInBackground()
        }
    }

    /**
     * Track that a metric has occurred.
     * May be called before [attachTracker], for example during early initialization.
     * In that case, the metric is queued with a snapshot of the current live telemetry
     * fields and replayed when the tracker is attached. When the queue is full the
     * metric is dropped.
     */
    fun track(metric: TelemetryMetric) {
        // Fields are read on the calling thread before launching, so a queued metric keeps the
        // values from when it was tracked, not from when it is replayed.
        val fields = liveFields()
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric, fields)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric to fields)
            } else {
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }
}
