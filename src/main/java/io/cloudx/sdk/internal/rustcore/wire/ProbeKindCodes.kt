package io.cloudx.sdk.internal.rustcore.wire

/** Wire probe kinds that travel by index; none are shared yet, so every kind travels as text. */
internal object ProbeKindCodes {
    val known: List<String> = emptyList()
}
