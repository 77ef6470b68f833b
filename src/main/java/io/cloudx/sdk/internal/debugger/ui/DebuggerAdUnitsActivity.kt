/*
 * Lists the app's ad units from a debugger snapshot, one row per unit, and opens a detail screen
 * for the tapped unit. The base list screen calls rows on each change. Each row's onClick builds
 * an intent carrying the unit's id and passes it to the companion helper. The helper reports the
 * intent to SafeDK's click detection before starting it.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent
import android.view.MotionEvent
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.formatLabel

/** Every ad unit this app has. Taps drill into a single unit. */
internal class DebuggerAdUnitsActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?) = "Ad Units"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        if (snapshot.adUnits.isEmpty()) {
            // An empty list gets one centered message rather than a blank screen.
            return listOf(DebuggerRow.Centered("No ad units. This app's server config lists none."))
        }
        // Sorting by name keeps the row order stable across refreshes; for example, units named B
        // and A always show as A then B.
        return snapshot.adUnits.sortedBy { it.name }.map { unit ->
            DebuggerRow.Detail(
                title = unit.name,
                subtitle = "ID ${unit.id}\nFormat ${unit.formatLabel()}",
                onClick = {
                    startActivityWithBrandSafety(
                        this,
                        Intent(this, DebuggerAdUnitDetailActivity::class.java)
                            .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, unit.id),
                    )
                },
            )
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", ev)
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /** Starts [intent] after reporting it to SafeDK's ad-click detection. */
        @JvmStatic
        fun startActivityWithBrandSafety(
            activity: DebuggerAdUnitsActivity,
            intent: Intent?,
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lio/cloudx/sdk/internal/debugger/ui/DebuggerAdUnitsActivity;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns here, after the log line is written, so no click is reported
            // and no activity starts.
            if (intent == null) return
            BrandSafetyUtils.detectAdClick(intent, "io.cloudx.sdk")
            activity.startActivity(intent)
        }
    }
}
