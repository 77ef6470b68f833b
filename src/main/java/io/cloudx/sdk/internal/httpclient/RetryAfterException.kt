/*
 * Carries a retry delay in milliseconds as an exception that never records a stack trace.
 */
package io.cloudx.sdk.internal.httpclient

internal class RetryAfterException(
    val delayMs: Long,
) : Exception("Retry-After ${delayMs}ms") {
    override fun fillInStackTrace(): Throwable {
        // Skips stack trace collection
        return this
    }
}
