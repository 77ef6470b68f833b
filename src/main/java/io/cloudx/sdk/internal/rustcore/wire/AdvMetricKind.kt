/*
 * Lists three metric kinds with lowercase, underscore-separated string codes.
 */
package io.cloudx.sdk.internal.rustcore.wire

internal enum class AdvMetricKind(val code: String) {
    Refresh("refresh"),
    RefreshSuspended("refresh_suspended"),
    RefreshResumed("refresh_resumed");
}

/**
 * Shared array instead of a fresh values() copy.
 */
internal val advMetricKindValues = AdvMetricKind.values()
