/*
 * Hosts a debugger list screen: a ListView with a footer, filled with rows that subclasses build
 * from the current debugger snapshot. onCreate closes the screen at once when no debugger session
 * exists; otherwise it sets a placeholder title and builds the list. Between onStart and onStop,
 * each emission of getChanges takes a fresh snapshot, stores it, calls onSnapshot, and then sets
 * the title and rows from it. rerender rebuilds from the stored snapshot for changes that need no
 * new one, and detail and yesNo help subclasses format values.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ListView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import androidx.activity.ComponentActivity

/**
 * Base for the Debugger's list screens.
 *
 * Rows are rebuilt from [DebuggerSnapshot]s whenever [getChanges] emits while the screen is started.
 */
internal abstract class DebuggerListActivity : ComponentActivity() {

    /** This screen's logger, tagged with the concrete screen's class name. */
    protected val logger: CloudXLogger = CXLogger.forComponent(this::class.java.simpleName)

    /** Whether this screen shows the up button. */
    protected open val showsUpButton: Boolean = true

    /**
     * Set in onCreate only once a session exists; an activity finished inside onCreate skips
     * onStart, so the collection that reads the adapter never starts.
     */
    private lateinit var adapter: DebuggerListAdapter

    /** A view below the list's rows that a screen can fill in. */
    protected lateinit var footer: FrameLayout
        private set

    /**
     * Holds exactly the collection onStart launched so onStop can cancel it; it is null while the
     * screen is stopped.
     */
    private var refreshJob: Job? = null

    /** The snapshot [rows] last built against, kept for [rerender]. */
    private var lastSnapshot: DebuggerSnapshot? = null

    /** Lays out this screen's whole body from [snapshot], replacing whatever it showed. */
    protected abstract fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow>

    /** The title of this screen, built from [snapshot] when one was taken; null before the first one. */
    protected abstract fun screenTitle(snapshot: DebuggerSnapshot?): String

    /** Emits whenever this screen should be rebuilt. The default is [MediationDebugger.changes]. */
    protected open fun getChanges(): Flow<Unit> = MediationDebugger.changes(this)

    /** Pads the list by the system bars, letting its rows scroll clear of them. */
    private fun keepRowsClearOfTheSystemBars(list: ListView) {
        // With clipping to padding off, rows can scroll under the bars instead of being cut off at
        // the padded edge.
        list.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(list) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Each insets pass replaces the padding rather than adding to it, so repeated passes
            // do not grow it.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom,
            )
            // The insets are returned as received, not marked consumed.
            insets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every screen reads the session; without one there is nothing to show.
        if (!MediationDebugger.hasSession()) {
            logger.i("No session; closing a screen the system restored")
            finish()
            return
        }
        // There is no snapshot yet, so the title is built from null; the first refresh after
        // onStart replaces it.
        title = screenTitle(null)
        actionBar?.setDisplayHomeAsUpEnabled(showsUpButton)

        adapter = DebuggerListAdapter(this)
        footer = FrameLayout(this)

        val list = ListView(this).apply {
            // Passing false makes the footer unselectable, so tapping it fires no item click.
            addFooterView(footer, null, false)
            setAdapter(this@DebuggerListActivity.adapter)
            divider = ColorDrawable(getColor(R.color.cloudx_debugger_divider))
            dividerHeight = 1
            setBackgroundColor(getColor(R.color.cloudx_debugger_background))
            // A zero cache color hint stops the list from painting an opaque color over its
            // background while scrolling.
            cacheColorHint = 0
            // With no header views, a position maps straight onto the adapter's rows; Section and
            // Centered rows, and Detail rows without an onClick, do nothing when tapped.
            setOnItemClickListener { _, _, position, _ ->
                val row = this@DebuggerListActivity.adapter.getItem(position)
                if (row is DebuggerRow.Detail) { row.onClick?.invoke() }
            }
        }

        setContentView(FrameLayout(this).apply { addView(list) })
        keepRowsClearOfTheSystemBars(list)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /** Called with each new snapshot, before the title and rows are rebuilt from it. */
    protected open fun onSnapshot(snapshot: DebuggerSnapshot) {}

    override fun onStart() {
        super.onStart()
        // Rebuilds on every change while the screen is started.
        refreshJob = lifecycleScope.launch {
            // conflate keeps only the latest emission that arrives while a refresh is running, so
            // a burst of changes causes at most one more rebuild after the current one.
            getChanges().conflate().collect { refresh() }
        }
    }

    override fun onStop() {
        // Cancelling before super.onStop ends collection as the screen stops; the next onStart
        // launches a fresh collector.
        refreshJob?.cancel()
        refreshJob = null
        super.onStop()
    }

    protected suspend fun refresh() {
        // When called from the collector, this resumes on lifecycleScope's main dispatcher, so the
        // title and adapter are updated on the main thread.
        val snapshot = MediationDebugger.snapshot(this)
        // No snapshot means the session is gone, so the screen closes.
        if (snapshot == null) {
            finish()
            return
        }
        // Stored before onSnapshot runs, so a rerender called from onSnapshot already sees this
        // snapshot.
        lastSnapshot = snapshot
        onSnapshot(snapshot)

        // Title and rows follow the same snapshot, so the screen never names a state it is not showing.
        title = screenTitle(snapshot)
        adapter.submit(rows(snapshot))
    }

    /** Rebuilds the rows from the last snapshot without taking a new one. */
    protected fun rerender() {
        // Before the first refresh there is nothing to rebuild from, so the call does nothing.
        val snapshot = lastSnapshot ?: return
        adapter.submit(rows(snapshot))
    }

    protected fun section(title: String) = DebuggerRow.Section(title)

    /** A row showing a field's value; a missing value reads "-" unless the row has a status or an action. */
    protected fun detail(
        title: String,
        value: String?,
        status: DebuggerRow.Status? = null,
        onClick: (() -> Unit)? = null,
    ) = DebuggerRow.Detail(title, value ?: if (status != null || onClick != null) null else "-", status = status, onClick = onClick)

    /** Renders a flag the record may not have; a missing flag stays missing instead of reading false. */
    protected fun Boolean?.yesNo(): String? = when (this) {
        // Returning a nullable string lets a missing flag reach detail as null. There it reads "-"
        // unless the row has a status or action: for example, null with neither reads "-", while
        // false always reads "false".
        null -> null
        true -> "true"
        false -> "false"
    }

}
