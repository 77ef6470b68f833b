package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.lifecycle.lifecycleScope
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger
import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.versionLabel
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import kotlinx.coroutines.launch

/**
 * Main debugger screen: app, SDK and privacy info, ad units, the test-mode row and per-bucket
 * sections of network integration rows. Network rows and the ad-units row open detail screens.
 */
internal class DebuggerActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = "CloudX Mediation Debugger"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        // App Info. Blank package names are shown as absent.
        add(section("APP INFO"))
        add(detail("Package Name", snapshot.appInfo?.packageName?.takeIf { it.isNotBlank() }))
        add(detail("App Version", snapshot.appInfo?.let { versionLabel(it) }))
        add(detail("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})"))
        add(detail("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}"))
        add(detail("Account", "${snapshot.accountName} (${snapshot.accountId})"))

        // CloudX
        add(section("CLOUDX"))
        add(detail("SDK Version", snapshot.sdkVersion))
        // A null plugin version is shown as "None" rather than as absent.
        add(detail("Plugin Version", snapshot.pluginVersion ?: "None"))
        add(detail("Initialization Status", "Initialized", status = DebuggerRow.Status.Ok))
        add(detail("Verbose Logging On", snapshot.verboseLogging.yesNo()))

        // Consent
        add(section("PRIVACY"))
        addAll(buildPrivacyRows(snapshot) { showMissingConsentDataAlert() })

        // Ads. Ad-units row → list; network rows → detail; test mode is the toggle row.
        add(section("ADS"))
        add(detail("View Ad Units (${snapshot.adUnits.size})", null) { open(DebuggerAdUnitsActivity::class.java) })
        // The test-mode request runs in lifecycleScope, so it is cancelled if this screen is
        // destroyed first.
        add(buildTestModeRow(snapshot) { lifecycleScope.launch { MediationDebugger.requestTestMode(this@DebuggerActivity) } })
        // Buckets are listed in this order, with incomplete integrations first.
        addBucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(Bucket.Incomplete))
        addBucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(Bucket.Complete))
        addBucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(Bucket.Missing))
        addBucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(Bucket.NotConfigured))
    }

    private fun MutableList<DebuggerRow>.addBucket(title: String, networks: List<NetworkRow>) {
        // Empty buckets add neither a header nor rows, so no empty section is shown.
        if (networks.isEmpty()) return
        add(section(title))
        networks.forEach { add(networkRow(it)) }
    }

    private fun networkRow(row: NetworkRow): DebuggerRow.Detail {
        val (summary, tone) = summary(row)
        // Incomplete and Missing both show as errors, while NotConfigured is only a warning.
        val status = when (row.bucket) {
            Bucket.Complete -> DebuggerRow.Status.Ok
            Bucket.Incomplete -> DebuggerRow.Status.Error
            Bucket.Missing -> DebuggerRow.Status.Error
            Bucket.NotConfigured -> DebuggerRow.Status.Warning
        }
        return DebuggerRow.Detail(
            title = row.network.networkName,
            subtitle = summary,
            tone = tone,
            status = status,
            onClick = { open(DebuggerNetworkDetailActivity::class.java, row.network.debuggerKey()) },
        )
    }

    /**
     * Two-line SDK / adapter version summary of a network row, followed by the reason for its
     * state where there is one, together with the tone to show it in.
     */
    private fun summary(row: NetworkRow): Pair<String, DebuggerRow.Tone> {
        // Checked before metadata, so a built-in renderer without metadata is never reported as
        // "Adapter Missing".
        if (row.isBuiltInRenderer) {
            // Built-in renderer: there is no adapter. An initialization failure is shown inline.
            return if (row.incompleteReason == NetworkRow.IncompleteReason.InitFailed) {
                "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            } else {
                "Built-in renderer" to DebuggerRow.Tone.Neutral
            }
        }
        // Without metadata there are no versions to show, so compatibility and bucket reasons are
        // skipped.
        val m = row.metadata
            ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        // Example: SDK 1.2 with adapter 3.4 gives "SDK 1.2\nAdapter 3.4"; a reason, if any,
        // follows as a third line.
        val sdk = "SDK ${m.networkSdkVersion}\nAdapter ${m.adapterVersion}"
        // An incompatible adapter is reported with the reason for the mismatch.
        val compatibility = row.compatibility
        // A null compatibility is treated like Compatible, so rows without a compatibility check
        // show no mismatch line.
        val incompatibility = when (compatibility) {
            null, AdapterCompatibility.Compatible -> null
            is AdapterCompatibility.NoMetadataProvider -> "Incompatible adapter (no metadata)"
            is AdapterCompatibility.AdapterApiVersionMismatch ->
                "Adapter API ${compatibility.adapterApiVersion} " +
                    "!= SDK ${compatibility.sdkAdapterApiVersion}"
            is AdapterCompatibility.MinimumSdkNotMet ->
                "Requires CloudX SDK >= ${compatibility.requiredSdkVersion}"
        }
        // An incompatibility takes precedence over the bucket's own reason, whatever bucket the
        // row is in.
        if (incompatibility != null) {
            return "$sdk\n$incompatibility" to DebuggerRow.Tone.Error
        }
        return when (row.bucket) {
            Bucket.Incomplete -> {
                val reason = when (row.incompleteReason) {
                    NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                    NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                    NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                    // An Incomplete row with no reason reads the same as InitializerMissing.
                    null -> "Initializer not found" // defensive default
                }
                "$sdk\n$reason" to DebuggerRow.Tone.Error
            }
            Bucket.NotConfigured -> {
                // A network sharing another network's adapter names that network; otherwise it is
                // reported as absent from the server config.
                val reason = row.sharedAdapterWith?.let { "Same adapter as ${it.networkName}" }
                    ?: "Not in server config"
                "$sdk\n$reason" to DebuggerRow.Tone.Neutral
            }
            else -> sdk to DebuggerRow.Tone.Neutral
        }
    }

    /** Opens another debugger screen, passing the network key when one is given. */
    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        val intent = Intent(this, activity)
        // The extra is set only when a key is given; the ad-units screen is opened without one.
        if (networkKey != null) intent.putExtra(DebuggerNetworkDetailActivity.EXTRA_NETWORK_KEY, networkKey)
        startActivityWithBrandSafety(this, intent)
    }

    // ---- Share report ------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id must match MENU_SHARE in onOptionsItemSelected, or taps fall through to the
        // superclass.
        val item = menu.add(0, MENU_SHARE, 0, "Share")
        item.setIcon(android.R.drawable.ic_menu_share)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Returning true makes the menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SHARE -> {
            share()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Builds the report from the current debugger snapshot and opens the native share sheet. */
    private fun share() {
        lifecycleScope.launch {
            // Without a snapshot nothing is shared and no share sheet opens; the tap is only
            // logged.
            val snapshot = MediationDebugger.snapshot(this@DebuggerActivity) ?: run {
                logger.i("Share ignored: no session to report")
                return@launch
            }
            // The report is stamped with the time of the tap, not the time the snapshot was taken.
            val report = DebuggerReportFormatter.format(snapshot, System.currentTimeMillis())
            startActivityWithBrandSafety(
                this@DebuggerActivity,
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
                        .putExtra(Intent.EXTRA_TEXT, report),
                    "Share report",
                ),
            )
        }
    }

    /**
     * Missing-consent guidance, shown when neither TCF nor GPP consent data is present.
     * Points the user at a Google-certified CMP.
     */
    private fun showMissingConsentDataAlert() {
        AlertDialog.Builder(this)
            .setTitle("Consent Data Not Found")
            .setMessage(MISSING_CONSENT_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /** Reports touches on this screen to SafeDK's brand-safety tracking. */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch is reported before normal dispatch; the result of dispatch is left
        // unchanged.
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", ev)
        return super.dispatchTouchEvent(ev)
    }

    override val showsUpButton: Boolean = false

    private companion object {
        /** Options-menu id for the Share action. */
        const val MENU_SHARE = 1

        const val MISSING_CONSENT_DATA_MESSAGE =
            "No IAB consent data was found on this device: neither the IABTCF_TCString (TCF) " +
                "nor the IABGPP_HDR_GppString (GPP) preference is set. If a consent management " +
                "platform is integrated, run the app in a region it covers and complete its " +
                "consent flow, then reopen this screen.\n\n" +
                "Apps that use Google AdMob or Google Ad Manager must use a Google-certified " +
                "CMP:\nhttps://support.google.com/admob/answer/13554116"

        /** Starts [intent] after reporting it to SafeDK's brand-safety tracking; a null intent is ignored. */
        @JvmStatic
        fun startActivityWithBrandSafety(activity: DebuggerActivity, intent: Intent?) {
            // This is logged on every call, including calls where the intent is null.
            Logger.d("SafeDK-Special|SafeDK: Call> Lio/cloudx/sdk/internal/debugger/ui/DebuggerActivity;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns before it is reported or started.
            if (intent == null) return
            // The intent is reported before startActivity, so every screen or chooser opened from
            // here is recorded first.
            BrandSafetyUtils.detectAdClick(intent, "io.cloudx.sdk")
            activity.startActivity(intent)
        }
    }
}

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
        subtitle = consentSignals(snapshot),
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
        subtitle = when {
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

/** The post-bid row of an ad unit; none when the unit has no load plan. */
internal fun buildPostBidEnabledRow(postBidEnabled: Boolean?): DebuggerRow? =
    postBidEnabled?.let { DebuggerRow.Detail("Post-bid Enabled", it.toString()) }
