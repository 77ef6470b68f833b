package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

/**
 * An SDK error: its [code], a human-readable [message] and the underlying [cause], if any.
 */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    /** "[CODE] message", used in log lines. */
    val formattedMessage: String
        get() = "[${code.name}] $message"
}

/**
 * Convenience factory for creating [CloudXError] instances.
 *
 * @param code Error code from [CloudXErrorCode].
 * @param message Descriptive message; defaults to the code's description.
 * @param cause Optional underlying throwable.
 */
@JvmOverloads
fun CloudXError(
    code: CloudXErrorCode,
    message: String = code.description,
    cause: Throwable? = null
): CloudXError = CXError(code, message, cause)

/**
 * Convert a [CloudXErrorCode] to a [CloudXError] with an optional custom message/cause.
 */
@JvmOverloads
fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError {
    // A null message falls back to the code's description, so the resulting error never carries a
    // null message.
    return CloudXError(this, message ?: description, cause)
}

/**
 * Wrap an internal throwable in a [CloudXError].
 */
fun Throwable.toCloudXError(): CloudXError {
    // A throwable without a message yields the text "Internal error: null"; the original throwable
    // is kept as the cause.
    return CloudXError(CloudXErrorCode.INTERNAL_ERROR, "Internal error: $message", this)
}
