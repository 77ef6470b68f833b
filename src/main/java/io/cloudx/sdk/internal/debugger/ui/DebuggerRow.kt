package io.cloudx.sdk.internal.debugger.ui

/** One row of a debugger list screen. */
internal sealed class DebuggerRow {

    data class Section(val title: String) : DebuggerRow()

    /** A lone centred message, e.g. for an empty list. */
    data class Centered(val text: String) : DebuggerRow()

    /** A titled row with an optional value, a secondary line, a status icon and a tap action. */
    data class Detail(
        val title: String,
        val value: String? = null,
        val subtitle: String? = null,
        val tone: Tone = Tone.Neutral,
        val status: Status? = null,
        val onClick: (() -> Unit)? = null,
        val highlightValue: Boolean = false,
    ) : DebuggerRow()

    enum class Tone { Neutral, Error }

    enum class Status { Ok, Warning, Error }
}
