/*
 * Sends a config request built like an init call through executeRequest to the backend and checks
 * how each HTTP answer maps to a CXResult. A 200 returns the body, an unknown app key gives
 * INVALID_APP_KEY, and 503 gives a server error with the status and body in the message. A 204
 * becomes SDK_DISABLED or NO_FILL depending on the X-CloudX-Status header, 404 gives a client
 * error, and 429 carries the Retry-After delay as the cause. Answers queued with enqueueAnswer are
 * used by the next requests to that path, and retries follow the RetryStrategy passed in.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.backend.CloudXBackendStub
import io.cloudx.backend.CloudXBackendStub.Answer
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpStatusMappingTest {

    private val backend = CloudXBackendStub.start()

    @After
    fun stop() = backend.stop()

    private fun init(appKey: String = "cloudx-test-app-key", retry: RetryStrategy = RetryStrategy.None): CXResult<String> = runBlocking {
        // The request carries bearer auth for appKey, the v3 payload-version header, a CONFIG
        // request-type tag and an empty JSON object as body.
        val request = Request.Builder().url(backend.initUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // authFailureCode is the code used when authentication is refused. onOk passes the body
        // through, and the standard no-content handler decides how a 204 maps.
        executeRequest(
            OkHttpClient(), request, retry,
            authFailureCode = CloudXErrorCode.INVALID_APP_KEY,
            onOk = { _, body -> body.toSuccess() },
            onNoContent = standardCloudXNoContentHandler(),
        )
    }

    private fun error(result: CXResult<String>): CloudXError = (result as CXResult.Failure).error

    @Test
    fun okAnswerCarriesTheBodyAndTheAgreedHeadersAreSent() {
        val body = (init() as CXResult.Success).value
        assertEquals(true, body.contains("auctionEndpointUrl"))
        val sent = backend.requestsTo("/init").single()
        // The recorded header names are lowercase; the payload version header is sent as "3".
        assertEquals("Bearer cloudx-test-app-key" to "3", sent.headers["authorization"] to sent.headers["x-cloudx-payload-version"])
    }

    @Test
    fun statusesMapToErrorCodes() {
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, error(init(appKey = "unknown")).code)
        backend.enqueueAnswer("/init", Answer(503, body = "down"))
        // The message puts the status code and the response body together: 503 with body "down"
        // becomes "HTTP 503: down".
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR to "HTTP 503: down", error(init()).let { it.code to it.message })
        backend.enqueueAnswer("/init", Answer(204, mapOf("X-CloudX-Status" to "SDK_DISABLED")))
        assertEquals(CloudXErrorCode.SDK_DISABLED, error(init()).code)
        backend.enqueueAnswer("/init", Answer(204))
        assertEquals(CloudXErrorCode.NO_FILL, error(init()).code)
        backend.enqueueAnswer("/init", Answer(404))
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, error(init()).code)
    }

    @Test
    fun retryAfterDelayTravelsAsTheCause() {
        backend.enqueueAnswer("/init", Answer(429, mapOf("Retry-After" to "7")))
        val error = error(init())
        assertEquals(CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS, error.code)
        // A Retry-After of "7" seconds becomes 7000 ms in RetryAfterException.delayMs.
        assertEquals(7_000L, (error.cause as RetryAfterException).delayMs)
    }

    @Test
    fun serverErrorsAreRetriedAsTheStrategyAllows() {
        repeat(2) { backend.enqueueAnswer("/init", Answer(500)) }
        assertEquals(true, init(retry = RetryStrategy.Fixed(maxRetries = 2, delayMs = 10)).isSuccess())
        // Two queued 500s plus a default success make three requests, which maxRetries = 2 just
        // allows.
        assertEquals(3, backend.requestsTo("/init").size)
    }
}
