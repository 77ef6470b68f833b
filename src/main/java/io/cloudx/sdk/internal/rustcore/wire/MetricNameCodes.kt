package io.cloudx.sdk.internal.rustcore.wire

/** Metric names that travel by index; none are shared yet, so every name travels as text. */
internal object MetricNameCodes {
    val known: List<String> = emptyList()
}
