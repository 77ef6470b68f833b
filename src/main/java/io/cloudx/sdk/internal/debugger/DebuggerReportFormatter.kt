/*
 * Renders a DebuggerSnapshot as the plain-text report the debugger shares. It writes a two-line
 * header with the generation time, then sections for app, SDK, privacy, ad units and networks.
 * Each section is a blank line followed by its title, and each field is a "Title: value" line in
 * which a null value prints as "-". Version, consent and format labels come from the
 * DebuggerHelpers functions.
 */
package io.cloudx.sdk.internal.debugger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The plain-text report the main screen shares: the whole snapshot, one field a line. */
internal object DebuggerReportFormatter {

    fun format(snapshot: DebuggerSnapshot, nowMillis: Long): String = buildString {
        // The UTC zone and US locale make the timestamp independent of the device's zone and
        // language settings.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        appendLine("CloudX Mediation Debugger report")
        appendLine("Generated: ${time.format(Date(nowMillis))}")
        section("APP INFO")
        line("Package Name", snapshot.appInfo?.packageName)
        line("App Version", snapshot.appInfo?.let { versionLabel(it) })
        line("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        line("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        line("Account", "${snapshot.accountName} (${snapshot.accountId})")
        section("CLOUDX")
        line("SDK Version", snapshot.sdkVersion)
        line("Plugin Version", snapshot.pluginVersion ?: "None")
        line("Verbose Logging On", snapshot.verboseLogging)
        line("Test Mode Enabled", snapshot.testModeEnabled)
        line("Test Mode Requested", snapshot.forceTestMode)
        section("PRIVACY")
        // A CMP is named only when a TCF or GPP string is present: with consent data but no
        // cmpName it prints "Unknown", and without consent data it prints "None".
        line("CMP", if (snapshot.hasConsentData) snapshot.cmpName ?: "Unknown" else "None")
        line("Consent Signals", consentSignals(snapshot))
        line("Has User Consent", snapshot.manualHasUserConsent)
        line("Do Not Sell", snapshot.manualDoNotSell)
        section("AD UNITS (${snapshot.adUnits.size})")
        // Units are sorted by name, giving lines such as "Home: unit-1 (Banner)".
        snapshot.adUnits.sortedBy { it.name }.forEach { line(it.name, "${it.id} (${it.formatLabel()})") }
        section("NETWORKS")
        snapshot.networks.forEach { row ->
            val versions = row.metadata?.let { ", SDK ${it.networkSdkVersion}, adapter ${it.adapterVersion}" }.orEmpty()
            val reason = row.incompleteReason?.let { ", $it" }.orEmpty()
            line(row.network.networkName, "${row.bucket}$versions$reason")
        }
    }

    /**
     * Puts a blank line before each section title.
     */
    private fun StringBuilder.section(title: String) = append("\n").appendLine(title)

    /**
     * Null values print as "-" so every field keeps a line in the report.
     */
    private fun StringBuilder.line(title: String, value: Any?) = appendLine("$title: ${value ?: "-"}")
}
