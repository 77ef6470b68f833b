/*
 * An SDK error whose message falls back to its code's description when none is given, with an
 * optional cause.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String = code.description,
    override val cause: Throwable? = null,
) : CloudXError
