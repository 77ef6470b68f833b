/*
 * Turns a list of DebuggerRow values into views for a list, building each view in code. submit
 * swaps in a new list and tells the list to redraw, and getCount, getItem and getView all read
 * that list. getView picks the view by row type: Section and Centered rows become one TextView
 * each, and a Detail row becomes a horizontal layout with a column of text and optional icons at
 * the end. getView ignores convertView and builds a new view on every call. All paddings and icon
 * sizes pass through dp, so they scale with screen density.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.R

/** Shows [DebuggerRow]s, each built in code: no layout files. */
internal class DebuggerListAdapter(private val context: Context) : BaseAdapter() {

    private var rows: List<DebuggerRow> = emptyList()

    /**
     * Replaces the whole list rather than merging. notifyDataSetChanged then makes the list ask
     * again for the count and for each view.
     */
    fun submit(rows: List<DebuggerRow>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): DebuggerRow = rows[position]

    /**
     * The id is just the position, so one id can point to a different row after a submit.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        when (val row = rows[position]) {
            is DebuggerRow.Section -> text(row.title, R.color.cloudx_debugger_section_text).apply {
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(16), dp(20), dp(16), dp(6))
            }
            is DebuggerRow.Centered -> text(row.text, R.color.cloudx_debugger_row_text).apply {
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(32), dp(16), dp(32))
            }
            is DebuggerRow.Detail -> detail(row)
        }

    /**
     * The text column takes all the width the icons leave. A status icon comes first when there is
     * one, and a chevron follows when the row is tappable.
     */
    private fun detail(row: DebuggerRow.Detail): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(context.getColor(R.color.cloudx_debugger_row_background))
        setPadding(dp(16), dp(10), dp(16), dp(10))
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(row.title, R.color.cloudx_debugger_row_text))
            row.value?.let {
                // A highlighted value is drawn bold in the primary colour. Otherwise it uses the
                // same muted colour as section titles.
                addView(text(it, if (row.highlightValue) R.color.cloudx_debugger_primary else R.color.cloudx_debugger_section_text).apply {
                    if (row.highlightValue) typeface = Typeface.DEFAULT_BOLD
                })
            }
            row.subtitle?.let {
                // Tone only changes the subtitle's colour. The title and value lines do not depend
                // on it.
                val color = if (row.tone == DebuggerRow.Tone.Error) R.color.cloudx_debugger_error else R.color.cloudx_debugger_section_text
                addView(text(it, color))
            }
        }
        // A width of 0 with weight 1 makes the column fill the space left after the fixed 20dp
        // icons.
        addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.status?.let {
            addView(icon(when (it) {
                DebuggerRow.Status.Ok -> R.drawable.cloudx_ic_debugger_check
                DebuggerRow.Status.Warning -> R.drawable.cloudx_ic_debugger_warning
                DebuggerRow.Status.Error -> R.drawable.cloudx_ic_debugger_x
            }))
        }
        // The chevron only shows that the row can be tapped. This adapter attaches no click
        // listener itself.
        if (row.onClick != null) addView(icon(R.drawable.cloudx_ic_debugger_chevron))
    }

    private fun text(value: String, color: Int) = TextView(context).apply {
        text = value
        setTextColor(context.getColor(color))
    }

    private fun icon(drawable: Int) = ImageView(context).apply {
        setImageResource(drawable)
        layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) }
    }

    /**
     * Converts dp to pixels, dropping any fraction. For example, at density 2.75, dp(16) is 44 and
     * dp(10) is 27.5, which becomes 27.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
