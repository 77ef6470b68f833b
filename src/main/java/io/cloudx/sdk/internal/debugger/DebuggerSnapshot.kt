package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterMetadata

/** What the debugger screens show of the running SDK at one moment; built by [MediationDebugger.snapshot]. */
internal data class DebuggerSnapshot(
    val appInfo: AppInfo?,
    val device: Device,
    val accountName: String?,
    val accountId: String?,
    val sdkVersion: String,
    val pluginVersion: String?,
    val verboseLogging: Boolean?,
    val hasTcfConsent: Boolean,
    val hasGppConsent: Boolean,
    val cmpName: String?,
    val manualHasUserConsent: Boolean?,
    val manualDoNotSell: Boolean?,
    val testModeEnabled: Boolean,
    /** A test-mode value requested for the next init, or set by the debug config; null when none. */
    val forceTestMode: Boolean?,
    val adUnits: List<Config.AdUnit>,
    val adUnitFeatures: Map<String, AdUnitFeatures>,
    val networks: List<NetworkRow>,
) {
    val hasConsentData: Boolean get() = hasTcfConsent || hasGppConsent

    fun networksIn(bucket: Bucket): List<NetworkRow> = networks.filter { it.bucket == bucket }

    data class Device(val osVersion: String, val apiLevel: Int, val manufacturer: String, val model: String)

    /** Per-unit features; null where the config says nothing. */
    data class AdUnitFeatures(
        val arbiterEnabled: Boolean?,
        val postBidEnabled: Boolean?,
        val adCacheEnabled: Boolean?,
        val preloadEnabled: Boolean? = null,
        val cacheTtlMs: Long? = null,
        val maxConcurrentLoads: Int? = null,
    )

    enum class Bucket { Incomplete, Complete, Missing, NotConfigured }

    /** One known network: its adapter as discovered, and how its init went. */
    data class NetworkRow(
        val network: AdNetwork,
        val bucket: Bucket,
        val configured: Boolean,
        val metadata: AdapterMetadata?,
        val compatibility: AdapterCompatibility?,
        val isBuiltInRenderer: Boolean,
        val incompleteReason: IncompleteReason?,
        val sharedAdapterWith: AdNetwork? = null,
    ) {
        enum class IncompleteReason { InitializerMissing, InitFailed, NoAdFormats }
    }
}
