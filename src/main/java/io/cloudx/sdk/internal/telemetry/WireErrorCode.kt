package io.cloudx.sdk.internal.telemetry

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXError

/**
 * The adapter's [CloudXError] with the network's own error code, when its extras carry one under
 * `wireErrorCode`, added to the message that telemetry reports.
 */
@Suppress("DEPRECATION")
internal fun CloudXError.withWireErrorCodeFrom(extraInfo: Bundle?): CloudXError {
    val wireCode = extraInfo?.get("wireErrorCode") ?: return this
    return CXError(code, "$message (network code $wireCode)", cause)
}
