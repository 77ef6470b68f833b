/*
 * Lists four load kinds, each with a lowercase string code.
 */
package io.cloudx.sdk.internal.rustcore.wire

internal enum class AdvLoadKind(val code: String) {
    Publisher("publisher"),
    Refresh("refresh"),
    Reload("reload"),
    Replacement("replacement");
}

/**
 * Cached copy; values() builds a new array each call.
 */
internal val advLoadKindValues = AdvLoadKind.values()
