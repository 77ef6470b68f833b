/*
 * Batches log lines at WARN and above and posts them as JSON to a remote endpoint. On start, a
 * handler registered with CXLogger appends lines to a bounded queue guarded by its own lock. A
 * coroutine then wakes every flushIntervalMs, swaps the queue out and posts the batch with the app
 * key as a bearer token. stop detaches the handler, cancels the loop and sends what remains from a
 * new scope.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the session's warnings and errors to the remote log endpoint: a [CXLogger] handler queues
 * them (at most [MAX_QUEUED]) and they are posted every [flushIntervalMs] until [stop].
 */
internal class RemoteLogWiring(
    private val endpointUrl: String,
    private val appKey: String,
    private val client: OkHttpClient = CloudXHttpClient.instance,
    private val flushIntervalMs: Long = 10_000L,
) {
    private val scope = ThreadUtils.createIOScope("RemoteLog")
    private val queued = ArrayDeque<JSONObject>()
    private val handler = CXLogger.Handler { level, tag, message, throwable ->
        if (level >= CloudXLogLevel.WARN && tag != TAG) {
            val line = JSONObject().put("level", level.name).put("tag", tag).put("message", message)
                .put("error", throwable?.toString()).put("ts", System.currentTimeMillis())
            synchronized(queued) {
                // Drops the oldest line when the queue is full: with MAX_QUEUED at 200, the 201st
                // line evicts the first.
                if (queued.size == MAX_QUEUED) queued.removeFirst()
                queued.addLast(line)
            }
        }
    }

    fun start() {
        CXLogger.addHandler(handler)
        scope.launch {
            // The first flush happens one interval after start, not immediately.
            while (isActive) {
                delay(flushIntervalMs)
                flush()
            }
        }
    }

    private fun flush() {
        // The queue is copied and cleared under the lock, and the post runs outside it, so logging
        // threads never wait on the network.
        val batch = synchronized(queued) { queued.toList().also { queued.clear() } }
        if (batch.isEmpty()) return
        val request = Request.Builder().url(endpointUrl).withBearerAuth(appKey)
            .post(JSONObject().put("logs", JSONArray(batch)).toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // A failed batch is not re-queued, so its lines are lost.
        runCatching { client.newCall(request).execute().close() }
            .onFailure { CXLogger.d(TAG, "Remote log batch not sent: ${it.message}") }
    }

    /** Detaches the handler and sends what is queued. */
    fun stop() {
        CXLogger.removeHandler(handler)
        scope.cancel()
        // A fresh scope is needed because scope was just cancelled; the final flush runs without
        // the caller waiting for it.
        ThreadUtils.createIOScope("RemoteLogFlush").launch { flush() }
    }

    private companion object {
        const val TAG = "RemoteLog"
        const val MAX_QUEUED = 200
    }
}
