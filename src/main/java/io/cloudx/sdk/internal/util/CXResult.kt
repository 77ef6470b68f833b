package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXError

/**
 * Outcome of an SDK operation: a [Success] value or a [Failure] carrying a [CloudXError].
 */
internal sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    fun isSuccess(): Boolean = this is Success

    fun successOrNull(): T? = (this as? Success)?.value

    fun failureOrNull(): CloudXError? = (this as? Failure)?.error
}

internal fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

// The same call as the extension, in the top-level form LoadWinner.kt uses.
@JvmName("successOf")
internal fun <T> toSuccess(value: T): CXResult<T> = CXResult.Success(value)

internal fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

@JvmName("failureOf")
internal fun toFailure(error: CloudXError): CXResult.Failure = CXResult.Failure(error)

internal fun CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult.Failure =
    toFailure(this, message, cause)

/**
 * A failure for [code]. A null message falls back to the code's description; a [retryAfterHint]
 * (the server's Retry-After) becomes the error's cause, where retry logic reads it back.
 */
internal fun toFailure(
    code: CloudXErrorCode,
    message: String? = null,
    cause: Throwable? = null,
    retryAfterHint: Throwable? = null,
): CXResult.Failure = CXResult.Failure(CXError(code, message ?: code.description, retryAfterHint ?: cause))
