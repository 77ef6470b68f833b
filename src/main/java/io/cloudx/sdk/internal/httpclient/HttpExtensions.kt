package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal const val PAYLOAD_VERSION_V3 = "3"

internal const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"

/**
The function automatically closes the Response object,
so there’s no need to use use in the outer context.
 */
internal suspend inline fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    authFailureCode: CloudXErrorCode? = null,
    crossinline onOk: suspend (Response, String) -> CXResult<T>,
    crossinline onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> = withIOContext {
    try {
        // The body is read in full before dispatch, so each callback gets it as a String, and a
        // missing body becomes an empty string. It cannot be read from the response a second time.
        executeWithRetry(client, request, retry, timeoutMs).use { response ->
            val body = response.body?.string().orEmpty()
            // Branch order matters because when takes the first match. The 429 and 401 branches
            // must stay above 400..499, or they fall into the generic client error.
            when (response.code) {
                200 -> onOk(response, body)
                204 -> onNoContent(response, body)
                429 -> toFailure(
                    CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS,
                    retryAfterHint = response.retryAfterOrNull()
                )

                401 -> toFailure(
                    authFailureCode ?: CloudXErrorCode.NETWORK_CLIENT_ERROR,
                    "HTTP ${response.code}: $body"
                )

                in 400..499 -> toFailure(
                    CloudXErrorCode.NETWORK_CLIENT_ERROR,
                    "HTTP ${response.code}: $body"
                )

                in 500..599 -> toFailure(
                    CloudXErrorCode.NETWORK_SERVER_ERROR,
                    "HTTP ${response.code}: $body"
                )

                else -> toFailure(
                    CloudXErrorCode.NETWORK_ERROR,
                    "HTTP ${response.code}: $body"
                )
            }
        }
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failure result. This
        // catch must stay ahead of the Exception catch.
        throw ce // Don't treat cancellation as error
    } catch (e: InterruptedIOException) {
        // InterruptedIOException, which covers socket timeouts, extends IOException, so this catch
        // must come before the IOException one.
        toFailure(
            CloudXErrorCode.NETWORK_TIMEOUT,
            e.message,
            e
        )
    } catch (e: IOException) {
        toFailure(
            CloudXErrorCode.NETWORK_ERROR,
            e.message,
            e
        )
    } catch (e: Exception) {
        // Anything else, including an exception thrown by onOk or onNoContent, becomes
        // INTERNAL_ERROR.
        toFailure(
            CloudXErrorCode.INTERNAL_ERROR,
            e.message,
            e
        )
    }
}

/**
 * Executes an OkHttp request through [executeWithRetry] using the given [RetryStrategy].
 * - HTTP 200 calls [onOk]; HTTP 204 returns CXResult.Success(Unit).
 * - Other status codes are mapped to failures as listed below.
 * - Cancellation is rethrown; other exceptions are mapped to CloudX error codes.
 *
 *  The function automatically closes the Response object,
 *  so there’s no need to use use in the outer context.
 *
 * ## Status-Code Mapping Table
 * | HTTP Code     | Success/Fail Case | Callback      | Returned CXResult Type                           |
 * |---------------|------------------|--------------|--------------------------------------------------|
 * | 200           | Success          | [onOk]       | result of [onOk]                                 |
 * | 204           | Success          |     —        | CXResult.Success(Unit)                           |
 * | 429           | Fail             |     —        | NETWORK_TOO_MANY_REQUESTS |
 * | 401           | Fail             |     —        | NETWORK_CLIENT_ERROR                      |
 * | 400-499       | Fail             |     —        | NETWORK_CLIENT_ERROR                      |
 * | 500-599       | Fail             |     —        | NETWORK_SERVER_ERROR                      |
 * | Other         | Fail             |     —        | NETWORK_ERROR                             |
 * | Exception     | Fail             |     —        | NETWORK_TIMEOUT / NETWORK_ERROR / INTERNAL_ERROR |
 *
 * - HTTP errors other than 429 include the response status code and body.
 */
internal suspend inline fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    crossinline onOk: suspend (Response, String) -> CXResult<T>
): CXResult<T> = withIOContext {
    // Runs on the IO context, and use closes the response on every branch, even when onOk throws.
    try {
        executeWithRetry(client, request, retry, timeoutMs).use { response ->
            val body = response.body?.string().orEmpty()
            when (response.code) {
                200 -> onOk(response, body)
                // This is an unchecked cast: a 204 yields Success(Unit) whatever T is, so callers
                // of this overload receive Unit on 204.
                204 -> Unit.toSuccess() as CXResult<T>
                429 -> toFailure(
                    CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS,
                    retryAfterHint = response.retryAfterOrNull()
                )

                401 -> toFailure(
                    CloudXErrorCode.NETWORK_CLIENT_ERROR,
                    "HTTP ${response.code}: $body"
                )

                in 400..499 -> toFailure(
                    CloudXErrorCode.NETWORK_CLIENT_ERROR,
                    "HTTP ${response.code}: $body"
                )

                in 500..599 -> toFailure(
                    CloudXErrorCode.NETWORK_SERVER_ERROR,
                    "HTTP ${response.code}: $body"
                )

                else -> toFailure(CloudXErrorCode.NETWORK_ERROR, "HTTP ${response.code}: $body")
            }
        }
    } catch (ce: CancellationException) {
        // Rethrown so cancellation propagates; it must precede the Exception catch below.
        throw ce // Don't treat cancellation as error
    } catch (e: InterruptedIOException) {
        // Must precede the IOException catch, since InterruptedIOException is a subclass.
        toFailure(CloudXErrorCode.NETWORK_TIMEOUT, e.message, e)
    } catch (e: IOException) {
        toFailure(CloudXErrorCode.NETWORK_ERROR, e.message, e)
    } catch (e: Exception) {
        toFailure(CloudXErrorCode.INTERNAL_ERROR, e.message, e)
    }
}

/**
 * Parses the standard "Retry-After" header to a soft-cooldown hint.
 *
 * RFC 7231 §7.1.3: value is either delta-seconds, OR an HTTP-date.
 * The delta form is capped before multiplying so the millisecond value
 * cannot overflow.
 */
internal fun Response.retryAfterOrNull(
    nowMs: Long = System.currentTimeMillis()
): RetryAfterException? {
    val header = header("Retry-After") ?: return null
    val trimmed = header.trim()

    // Delta form, e.g. "120" gives 120000 ms. Capping at Long.MAX_VALUE / 1000 keeps the
    // multiplication from overflowing.
    val deltaMs: Long? = trimmed.toLongOrNull()?.let { deltaSec ->
        deltaSec.coerceAtMost(Long.MAX_VALUE / 1000) * 1000L
    }
    // Not a number, so the HTTP-date form is tried; a value that parses as neither yields null.
    val ms: Long = deltaMs ?: run {
        val at = headers.getDate("Retry-After") ?: return null
        at.time - nowMs
    }
    // Zero, negative deltas and dates already past give no hint.
    return if (ms > 0) RetryAfterException(delayMs = ms) else null
}

/**
 * Provides a handler for standard CloudX "204 No Content" responses.
 *
 * The returned handler checks the custom header "X-CloudX-Status" for known values:
 * - "SDK_DISABLED" → [CloudXErrorCode.SDK_DISABLED]
 * - "ADS_DISABLED" → [CloudXErrorCode.ADS_DISABLED]
 * Otherwise, defaults to [CloudXErrorCode.NO_FILL].
 *
 * Useful for mapping 204 status codes to meaningful CloudX error codes in all ad and utility flows.
 */
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> = { response, _ ->
    val cloudxStatus = response.header("X-CloudX-Status")
    when (cloudxStatus) {
        "SDK_DISABLED" -> toFailure(CloudXErrorCode.SDK_DISABLED)
        "ADS_DISABLED" -> toFailure(CloudXErrorCode.ADS_DISABLED)
        else -> toFailure(CloudXErrorCode.NO_FILL)
    }
}

/**
 * Maps an OkHttp Response to a CXResult, dispatching on HTTP status code and parsing the body.
 * - Calls [onOk] for HTTP 200, [onNoContent] for HTTP 204.
 * - Returns standard error CXResult for 4xx/5xx or other status codes.
 *
 * For fully manual control or to unify status/body handling with other HTTP codes, you may always fall back to this generic converter.
 *
 * ## Status-Code Mapping Table
 * | HTTP Code     | Returned CXResult                                                  |
 * |---------------|--------------------------------------------------------------------|
 * | 200           | result of [onOk]                                                   |
 * | 204           | result of [onNoContent]                                            |
 * | 429           | Failure(NETWORK_TOO_MANY_REQUESTS) with the Retry-After hint       |
 * | 401           | Failure([authFailureCode] or NETWORK_CLIENT_ERROR, "HTTP 401: ...")|
 * | 400–499       | Failure(NETWORK_CLIENT_ERROR, "HTTP 4xx: ...")                     |
 * | 500–599       | Failure(NETWORK_SERVER_ERROR, "HTTP 5xx: ...")                     |
 * | Other         | Failure(NETWORK_ERROR, "HTTP xxx: ...")                            |
 */
internal suspend inline fun <reified T> Response.toResult(
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>,
    authFailureCode: CloudXErrorCode? = null
): CXResult<T> {

    // The body is read once up front; callbacks receive the string, and an absent body becomes
    // empty.
    val body = this.body?.string().orEmpty()
    return when (code) {
        200 -> {
            onOk(this, body)
        }

        204 -> {
            onNoContent(this, body)
        }

        429 -> toFailure(
            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS,
            retryAfterHint = retryAfterOrNull()
        )

        // Kept above the 400..499 branch so authFailureCode can replace the generic client error
        // for 401.
        401 -> toFailure(
            authFailureCode ?: CloudXErrorCode.NETWORK_CLIENT_ERROR,
            "HTTP $code: $body"
        )

        in 400..499 -> toFailure(CloudXErrorCode.NETWORK_CLIENT_ERROR, "HTTP $code: $body")
        in 500..599 -> toFailure(CloudXErrorCode.NETWORK_SERVER_ERROR, "HTTP $code: $body")
        else -> toFailure(CloudXErrorCode.NETWORK_ERROR, "HTTP $code: $body")
    }
}

internal fun Request.Builder.withBearerAuth(
    appKey: String
): Request.Builder {
    // header() replaces any existing Authorization value instead of adding a second one.
    return this.header("Authorization", "Bearer $appKey")
}

internal fun Request.Builder.withPayloadVersionV3(): Request.Builder {
    // Same replace semantics, so repeated calls leave a single version header set to "3".
    return this.header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)
}
