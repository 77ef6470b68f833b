/*
 * Declares the adapter's metadata to the CloudX SDK: its own version, the minimum SDK version as
 * both a string and an integer code, its adapter API level, the Google network SDK version and an
 * extras bundle.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "25.4.0.0"
    override val minimumSdkVersion: String = "4.5.0"
    override val minimumSdkVersionCode: Int = 4005000
    override val adapterApiVersion: Int = 1
    override val networkSdkVersion: String = "25.4.0"
    /**
     * A new Bundle is built on every read, so each caller gets its own copy, listing six ad
     * formats under the key supportedAdFormats.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.APP_OPEN,
                ),
            )
        }
}
