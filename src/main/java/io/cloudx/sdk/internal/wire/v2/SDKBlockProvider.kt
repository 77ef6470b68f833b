package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/** The `sdk` block (SDK version and app) that requests to the CloudX backend carry. */
internal fun interface SDKBlockProvider {
    fun sdkBlock(): JSONObject
}
