/*
 * Shows one ad unit from the debugger snapshot: a test-ad block that can load, and for some
 * formats show, an ad through a driver, then the unit's settings, timeouts and feature flags. Each
 * snapshot goes through onSnapshot, which keeps, replaces or drops the driver with
 * replaceTestAdDriver, and rows rebuilds the list from that same snapshot. One controller holds
 * the test-ad status for the whole activity. While the activity is started, every status emission
 * triggers a rerender, and onDestroy destroys whatever driver is left.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.lifecycleScope
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.formatLabel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

internal class DebuggerAdUnitDetailActivity : DebuggerListActivity() {

    companion object {
        const val EXTRA_AD_UNIT_ID = "io.cloudx.sdk.debugger.AD_UNIT_ID"
    }

    /**
     * Read from the intent on each access, so every lookup below compares unit ids against this
     * extra.
     */
    private val adUnitId: String? get() = intent.getStringExtra(EXTRA_AD_UNIT_ID)
    private var driver: DebuggerTestAdDriver? = null
    /**
     * Every driver created in onSnapshot receives this same instance, so the status flow that
     * onStart collects stays the same across driver replacements.
     */
    private val controller = DebuggerTestAdController(SystemClock::uptimeMillis)

    private fun testAdRows(): List<DebuggerRow> = buildList {
        // With no driver (before the first matching snapshot, or after the unit left it), the
        // test-ad section is omitted entirely.
        val d = driver ?: return@buildList
        val status = controller.status.value
        add(section("TEST AD"))
        add(DebuggerRow.Detail(
            "Load",
            when (status.phase) {
                // Idle with a stored result means an earlier load already finished, so the label
                // offers another load.
                DebuggerTestAdController.Phase.Idle ->
                    if (status.result == null) "Tap to load" else "Tap to load again"
                DebuggerTestAdController.Phase.Loading -> "Loading"
                DebuggerTestAdController.Phase.Loaded ->
                    if (status.awaitsShow) "Loaded" else "Tap to load again"
                DebuggerTestAdController.Phase.Showing -> "Showing"
            },
            when {
                !d.isRenderable -> "Loads as the app would. Native ads need a publisher layout, so the fill is reported but not rendered."
                d.isShowable -> "Loads as the app would; Show puts the ad over this screen."
                else -> "Loads as the app would; the ad renders below the list."
            },
            onClick = if (status.canLoad) d::load else null,
        ))
        // The Show row only appears for formats the driver reports as showable; its click is set
        // only while the controller allows a show.
        if (d.isShowable) {
            add(DebuggerRow.Detail(
                "Show",
                when (status.phase) {
                    DebuggerTestAdController.Phase.Loaded -> "Ready"
                    DebuggerTestAdController.Phase.Showing -> "Showing"
                    else -> "Not loaded"
                },
                onClick = if (status.canShow) {
                    { d.show(this@DebuggerAdUnitDetailActivity) }
                } else null,
            ))
        }
        when (val result = status.result) {
            is DebuggerTestAdController.LoadResult.Filled -> {
                add(detail("Winning Bidder", result.networkName, DebuggerRow.Status.Ok))
                // Locale.US keeps a decimal point on any device locale; a revenue of 0.0123456
                // prints as 0.0123.
                add(detail("Price (USD)", "%.4f".format(Locale.US, result.revenue)))
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
                add(detail("Network Placement", result.networkPlacement))
            }
            is DebuggerTestAdController.LoadResult.Failed -> {
                add(DebuggerRow.Detail(
                    "Load Failed",
                    null,
                    result.error.formattedMessage,
                    DebuggerRow.Tone.Error,
                    DebuggerRow.Status.Error,
                ))
                add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
            }
            null -> Unit
        }
        if (status.events.isNotEmpty()) {
            add(section("EVENTS (NEWEST FIRST)"))
            // Events are added in the controller's list order; the section header states that this
            // order is newest first.
            status.events.forEach { add(DebuggerRow.Detail(it)) }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // The driver is released before the activity is torn down, and clearing the field stops
        // later code from reusing it.
        driver?.destroy()
        driver = null
        super.onDestroy()
    }

    override fun onSnapshot(snapshot: DebuggerSnapshot) {
        val unitId = adUnitId
        // Runs on every snapshot. The ad unit is null once this unit is no longer in the snapshot.
        driver = replaceTestAdDriver(
            current = driver,
            adUnit = snapshot.adUnits.firstOrNull { it.id == unitId },
            create = { d -> DebuggerTestAdDriver(this, d, footer, controller) },
        )
    }

    private var statusJob: Job? = null

    override fun onStart() {
        super.onStart()
        // Collection runs only between onStart and onStop, so a stopped activity does not rerender
        // on status changes.
        statusJob = lifecycleScope.launch {
            controller.status.collect { rerender() }
        }
    }

    override fun onStop() {
        statusJob?.cancel()
        statusJob = null
        super.onStop()
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        // A missing unit replaces the whole list with a single centered message.
        val unit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
            ?: return listOf(DebuggerRow.Centered("Ad unit $adUnitId is no longer part of this session."))

        return buildList {
            testAdRows().forEach { add(it) }

            add(section("INFO"))
            add(detail("ID", unit.id))
            add(detail("Name", unit.name))
            add(detail("Ad Format", unit.formatLabel()))

            add(section("TIMEOUTS"))
            add(detail("Bid Response Timeout", "${unit.bidResponseTimeoutMillis} ms"))
            add(detail("Adapter Load Timeout", "${unit.adapterLoadTimeoutMillis} ms"))
            add(detail("Bid Request Max Retries", unit.bidRequestMaxRetries.toString()))
            // Only Interstitial, Rewarded and AppOpen units add this row.
            unit.showConfirmationTimeoutMillisOrNull()?.let {
                add(detail("Show Confirmation Timeout", "$it ms"))
            }

            // Refresh settings apply only to AdView units.
            if (unit is Config.AdUnit.AdView) {
                add(detail("Refresh Rate", "${unit.refreshRateMillis} ms"))
                add(detail("Auto Refresh Disabled", unit.autoRefreshDisabled.yesNo()))
            }

            add(section("FEATURES"))
            // The unit may have no feature entry; each row then receives null values instead.
            val f = snapshot.adUnitFeatures[unit.id]
            add(detail("Arbiter Enabled", f?.arbiterEnabled.yesNo()))
            // The row is left out when the builder returns null.
            buildPostBidEnabledRow(f?.postBidEnabled)?.let { add(it) }
            add(detail("Ad Cache Enabled", f?.adCacheEnabled.yesNo()))
            add(detail("Preload Enabled", f?.preloadEnabled.yesNo()))
            // A null TTL, or no feature entry at all, shows "Format default".
            add(detail("Cache TTL", f?.cacheTtlMs?.let { "$it ms" } ?: "Format default"))
            add(detail("Max Concurrent Loads", f?.maxConcurrentLoads?.toString()))
        }
    }

    /**
     * Falls back to "Ad Unit" when there is no snapshot yet or the unit is not in it.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.adUnits?.firstOrNull { it.id == adUnitId }?.name ?: "Ad Unit"
}

/**
 * The test-ad driver for [adUnit], the unit as the latest snapshot has it: [current] while the unit is
 * unchanged, a new one when it changed, none once it left the snapshot.
 */
internal fun replaceTestAdDriver(
    current: DebuggerTestAdDriver?,
    adUnit: Config.AdUnit?,
    create: (Config.AdUnit) -> DebuggerTestAdDriver,
): DebuggerTestAdDriver? {
    // Because equal units keep the same driver, a repeated snapshot does not reset a load in
    // progress. For example, the same unit returns current; a changed unit destroys current and
    // creates a new driver; a missing unit destroys current and returns null.
    if (current != null && current.adUnit == adUnit) return current
    // The old driver is destroyed before its replacement is created.
    current?.destroy()
    return adUnit?.let(create)
}

/** How long a full-screen show waits for the network to confirm the display; null for other formats. */
internal fun Config.AdUnit.showConfirmationTimeoutMillisOrNull(): Long? = when (this) {
    is Config.AdUnit.Interstitial, is Config.AdUnit.Rewarded, is Config.AdUnit.AppOpen ->
        FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS
    else -> null
}
