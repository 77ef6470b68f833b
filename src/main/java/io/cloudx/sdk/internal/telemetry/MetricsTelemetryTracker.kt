/*
 * Queues telemetry entries in memory and posts them over OkHttp as one JSON object holding a
 * metrics array. Entries come in through track, which turns a TelemetryMetric into JSON by
 * reflecting over its fields, or through enqueue, which EventTelemetryTracker also uses. A flush
 * comes from the loop that start launches, from the queue reaching 20 entries, or from
 * flushInBackground. Each flush takes and clears the whole queue under its lock before sending.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.AppInForegroundState
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/** Values read when a measurement is taken, sent along with it. */
data class LiveTelemetryFields(val timestampMs: Long, val appInForeground: Boolean?) {
    companion object {
        fun read(): LiveTelemetryFields = LiveTelemetryFields(System.currentTimeMillis(), AppInForegroundState.isInForeground())
    }
}

/**
 * Batches measurements and posts them as `{"metrics": [...]}` to [endpointUrl] (the config's
 * `metricsEndpointUrl`; nothing is sent without one): every [flushIntervalMs] once started, and
 * whenever [BATCH_SIZE] are queued.
 */
class MetricsTelemetryTracker internal constructor(
    private val endpointUrl: String?,
    private val appKey: String,
    private val client: OkHttpClient = CloudXHttpClient.instance,
    private val flushIntervalMs: Long = FLUSH_INTERVAL_MS,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("MetricsTelemetryTracker")
    private val scope = ThreadUtils.createIOScope("MetricsTelemetryTracker")
    private val pending = mutableListOf<JSONObject>()
    private var flushJob: Job? = null

    @Synchronized
    fun start() {
        // A second start is a no-op; after stop, start launches a new loop.
        if (flushJob != null) return
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first batch leaves one interval after start, 30 s
                // by default.
                delay(flushIntervalMs)
                flush()
            }
        }
    }

    /** Stops the periodic flush; queued entries stay for [flushInBackground]. */
    @Synchronized
    fun stop() {
        flushJob?.cancel()
        flushJob = null
    }

    /**
     * name is declared in TelemetryMetric, not in the data class, so jsonOf's declaredFields skips
     * it and it is added here.
     */
    fun track(metric: TelemetryMetric, fields: LiveTelemetryFields = LiveTelemetryFields.read()) {
        enqueue(
            jsonOf(metric).put("name", metric.name)
                .put("ts", fields.timestampMs)
                .put("foreground", fields.appInForeground),
        )
    }

    internal fun enqueue(entry: JSONObject) {
        // Each caller that finds 20 or more entries queued launches a flush, and the send runs
        // outside the lock; a later flush that finds the queue empty returns at once.
        val full = synchronized(pending) {
            pending += entry
            pending.size >= BATCH_SIZE
        }
        if (full) flushInBackground()
    }

    fun flushInBackground() {
        scope.launch { flush() }
    }

    /** Sends what is queued; a batch that fails to send is dropped. */
    private fun flush() {
        // Taking and clearing in one step means entries arriving during the send wait for the next
        // flush.
        val batch = synchronized(pending) { pending.toList().also { pending.clear() } }
        // Without an endpoint the taken batch is still cleared, so its entries are discarded.
        if (batch.isEmpty() || endpointUrl == null) return
        val request = Request.Builder().url(endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .post(JSONObject().put("metrics", JSONArray(batch)).toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // execute blocks on the IO scope. Any response, whatever its status, counts as sent, and
        // only a thrown exception is logged.
        runCatching { client.newCall(request).execute().close() }
            .onFailure { logger.w("Telemetry batch of ${batch.size} not sent: ${it.message}") }
    }

    companion object {
        const val FLUSH_INTERVAL_MS = 30_000L
        const val BATCH_SIZE = 20

        /** The fields of a measurement (or of a value it holds) as JSON, by their names. */
        private fun jsonOf(value: Any): JSONObject = JSONObject().also { json ->
            value.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.forEach { field ->
                field.isAccessible = true
                // A null field value removes the key, so null fields are left out.
                json.put(field.name, jsonValue(field.get(value)))
            }
        }

        /**
         * Example: AdExpired's source HELD becomes "HELD", its auction a nested object, and a list
         * of strings a JSON array.
         */
        private fun jsonValue(value: Any?): Any? = when (value) {
            null, is String, is Number, is Boolean -> value
            is Enum<*> -> value.name
            is List<*> -> JSONArray(value.map(::jsonValue))
            else -> jsonOf(value)
        }
    }
}
