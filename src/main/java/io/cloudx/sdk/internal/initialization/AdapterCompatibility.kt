/*
 * Judges an adapter's metadata against this SDK's build constants. The checks run in order:
 * missing metadata first, then an adapter API version that differs, then a minimum SDK version
 * code above the SDK's own. Only metadata that passes all three is Compatible.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.BuildConfig

/** Whether an adapter can run with this SDK, judged from its [AdapterMetadata]. */
sealed class AdapterCompatibility {
    object Compatible : AdapterCompatibility()
    object NoMetadataProvider : AdapterCompatibility()
    data class AdapterApiVersionMismatch(val adapterApiVersion: Int, val sdkAdapterApiVersion: Int) : AdapterCompatibility()
    data class MinimumSdkNotMet(val requiredSdkVersion: String) : AdapterCompatibility()

    companion object {
        fun of(metadata: AdapterMetadata?): AdapterCompatibility = when {
            metadata == null -> NoMetadataProvider
            metadata.adapterApiVersion != BuildConfig.ADAPTER_API_VERSION ->
                AdapterApiVersionMismatch(metadata.adapterApiVersion, BuildConfig.ADAPTER_API_VERSION)
            // The numeric code decides, and only the version string is reported.
            metadata.minimumSdkVersionCode > BuildConfig.SDK_VERSION_CODE -> MinimumSdkNotMet(metadata.minimumSdkVersion)
            else -> Compatible
        }
    }
}
