package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.Area
import io.cloudx.sdk.internal.rustcore.wire.Mode

/**
 * Shift/mode codec for the engine's area modes: each area's mode ordinal at a fixed shift.
 */
internal object EngineAreaModes {
    /** The engine default: every area engine-owned. */
    val ALL_ON = encode(emptyMap())

    /**
     * Fields are two bits wide, so a mode ordinal above 3 would spill into the next area; bits 6–7
     * are unused.
     */
    private fun shift(area: Area): Int = when (area) {
        Area.Auction -> 0
        Area.Cache -> 2
        Area.Telemetry -> 4
        Area.Consent -> 8
        Area.Policy -> 10
        Area.Native -> 12
        Area.Orchestrator -> 14
        Area.AdView -> 16
    }

    /** Mode ordinal goes at [shift]; areas absent from [modes] are engine-owned. */
    fun encode(modes: Map<Area, Mode>): Int {
        var bits = 0
        for (area in Area.entries) {
            // Missing areas encode as On, so an empty map yields ALL_ON.
            val mode = modes[area] ?: Mode.On
            bits = bits or (mode.ordinal shl shift(area))
        }
        return bits
    }
}
