package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.consentSignals

/** Builds the CMP row; without consent data it shows a warning and becomes tappable. */
internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): DebuggerRow.Detail {
    // "Unknown" means consent data exists but no CMP name came with it. "None" means there is no
    // consent data at all.
    val cmp = if (snapshot.hasConsentData) snapshot.cmpName ?: "Unknown" else "None"
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = cmp,
        associates = consentSignals(snapshot),
        status = if (snapshot.hasConsentData) null else DebuggerRow.Status.Warning,
        onClick = if (snapshot.hasConsentData) null else onMissingConsentData,
    )
}

/**
 * Manual compliance rows. The "Has User Consent" row is omitted when TCF consent
 * (`hasTcfConsent`) is present.
 */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot, onMissingConsentData))
    // With TCF consent present, the manual user-consent flag is not shown.
    if (!snapshot.hasTcfConsent) {
        add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
    }
    add(complianceRow("\"Do Not Sell\"", snapshot.manualDoNotSell, emphasisWhen = true))
}

/**
 * Shows the effective test mode, or the requested value when it differs.
 * Tappable only when no value is requested and test mode is off.
 */
internal fun buildTestModeRow(
    snapshot: DebuggerSnapshot,
    onRequest: () -> Unit,
): DebuggerRow.Detail {
    val enabled = snapshot.testModeEnabled
    val requested = snapshot.forceTestMode
    // Pending only when a request differs from the effective value. For example, requested=true
    // and enabled=false shows "true (requested)".
    val pending = requested != null && requested != enabled
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = if (pending) "$requested (requested)" else enabled.toString(),
        associates = when {
            requested != null -> "Restart the app to apply"
            !enabled -> "Tap to enable, then restart the app"
            else -> null
        },
        onClick = if (requested == null && !enabled) onRequest else null,
    )
}

/**
 * A null value never matches emphasisWhen, so "No value set" is never highlighted.
 */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean) =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        // Emphasize the value when it's set to the given boolean (e.g. "Do Not Sell" = true)
        highlightValue = value == emphasisWhen,
    )
