/*
 * Gives mediator parameter objects their shared base: context, server extras and logger come from
 * the constructor, SDK version fields from BuildConfig, and local extras stay empty.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

internal abstract class AdParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val logger: CloudXLogger
) : CloudXMediatorParams {
    override val sdkVersion: String get() = BuildConfig.SDK_VERSION_NAME
    override val sdkVersionCode: Int get() = BuildConfig.SDK_VERSION_CODE
    override val localExtras: Map<String, Any> get() = emptyMap()
}
