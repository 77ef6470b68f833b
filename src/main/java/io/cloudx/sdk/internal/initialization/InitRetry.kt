package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.MissingAuctionEndpointException
import io.cloudx.sdk.internal.httpclient.RetryAfterException

/** True when init was rejected: an invalid app key or a disabled SDK. */
internal fun CloudXError.isRejection(): Boolean =
    code == CloudXErrorCode.INVALID_APP_KEY || code == CloudXErrorCode.SDK_DISABLED

/**
 * An init failure that must end the init retry loop: the [isRejection] codes, no configured
 * networks or adapters, or an invalid response caused by a missing auction endpoint.
 */
internal fun CloudXError.isTerminalInitError(): Boolean =
    when (code) {
        // These repeat the isRejection codes rather than calling it, so every rejection also ends
        // the retry loop.
        CloudXErrorCode.INVALID_APP_KEY,
        CloudXErrorCode.SDK_DISABLED,
        CloudXErrorCode.NO_NETWORKS_CONFIGURED,
        CloudXErrorCode.NO_ADAPTERS_FOUND,
             -> true
        // Only a missing auction endpoint makes an invalid response terminal. Any other cause
        // keeps retrying.
        CloudXErrorCode.NETWORK_INVALID_RESPONSE -> cause is MissingAuctionEndpointException
        else -> false
    }

/** The Retry-After delay carried by a [RetryAfterException] cause, or 0 when there is none. */
internal fun CloudXError.retryAfterMs(): Long = (cause as? RetryAfterException)?.delayMs ?: 0L
