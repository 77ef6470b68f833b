package io.cloudx.sdk.internal.httpclient

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** How often a request is tried again after an I/O failure or a 5xx answer. */
internal sealed class RetryStrategy {
    object None : RetryStrategy()

    data class Fixed(val maxRetries: Int, val delayMs: Long) : RetryStrategy()
}

/** Request tag naming what a call is for; the per-call metrics are keyed by it. */
internal enum class CXRequestType { CONFIG, BID, ARBITER }

/** Request tag carrying the mediator attempt's telemetry payload. */
internal data class MediatorAttemptPayloadTag(val value: String)

/**
 * Runs [request] on [client], trying again as [retry] allows after an I/O failure or a 5xx answer
 * (the last answer or failure is the result). [timeoutMs] bounds each call as a whole.
 * Cancelling the coroutine cancels the call.
 */
internal suspend fun executeWithRetry(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy,
    timeoutMs: Long?,
): Response {
    val retries = (retry as? RetryStrategy.Fixed)?.maxRetries ?: 0
    var attempt = 0
    while (true) {
        val call = client.newCall(request)
        timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
        val response = try {
            call.await()
        } catch (e: IOException) {
            if (attempt >= retries) throw e
            null
        }
        if (response != null && (response.code !in 500..599 || attempt >= retries)) return response
        response?.close()
        attempt++
        delay((retry as RetryStrategy.Fixed).delayMs)
    }
}

private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = cont.resume(response)

        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
    })
}
