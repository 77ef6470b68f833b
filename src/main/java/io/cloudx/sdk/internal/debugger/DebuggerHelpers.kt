package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config

/** The key a network row passes to its detail screen. */
internal fun AdNetwork.debuggerKey(): String = networkName

internal fun versionLabel(appInfo: AppInfo): String? = appInfo.appVersion

/** Which IAB consent strings are present, e.g. "TCF, GPP"; null when none. */
internal fun consentSignals(snapshot: DebuggerSnapshot): String? =
    listOfNotNull("TCF".takeIf { snapshot.hasTcfConsent }, "GPP".takeIf { snapshot.hasGppConsent })
        .joinToString(", ").ifEmpty { null }

internal fun Config.AdUnit.formatLabel(): String = when (this) {
    is Config.AdUnit.Interstitial -> "Interstitial"
    is Config.AdUnit.Rewarded -> "Rewarded"
    is Config.AdUnit.AppOpen -> "App Open"
    is Config.AdUnit.Native -> "Native"
    is Config.AdUnit.AdView.Banner -> "Banner"
    is Config.AdUnit.AdView.MREC -> "MREC"
}
