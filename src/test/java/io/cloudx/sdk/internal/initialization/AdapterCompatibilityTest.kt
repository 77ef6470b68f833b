/*
 * Checks AdapterCompatibility.of against metadata built from this build's constants. Matching
 * values are Compatible and null metadata is NoMetadataProvider. API version 2 reports a mismatch
 * as (adapter, SDK), and a minimum SDK code one above the current one reports MinimumSdkNotMet
 * with the version name "9.9.9".
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdapterCompatibilityTest {

    /**
     * The defaults meet the SDK exactly, so each call changes only the one field it tests.
     */
    private fun metadata(apiVersion: Int = BuildConfig.ADAPTER_API_VERSION, minimumSdkCode: Int = BuildConfig.SDK_VERSION_CODE) =
        AdapterMetadata(AdNetwork.GoogleWaterfall, "1.0", "1.0", "9.9.9", minimumSdkCode, apiVersion, Bundle())

    @Test
    fun adapterIsCompatibleOnlyWithMetadataTheSdkMeets() {
        assertEquals(AdapterCompatibility.Compatible, AdapterCompatibility.of(metadata()))
        assertEquals(AdapterCompatibility.NoMetadataProvider, AdapterCompatibility.of(null))
        assertEquals(
            AdapterCompatibility.AdapterApiVersionMismatch(2, BuildConfig.ADAPTER_API_VERSION),
            AdapterCompatibility.of(metadata(apiVersion = 2)),
        )
        assertEquals(
            AdapterCompatibility.MinimumSdkNotMet("9.9.9"),
            AdapterCompatibility.of(metadata(minimumSdkCode = BuildConfig.SDK_VERSION_CODE + 1)),
        )
    }
}
