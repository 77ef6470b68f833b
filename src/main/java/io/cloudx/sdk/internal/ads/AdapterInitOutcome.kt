package io.cloudx.sdk.internal.ads

/** How a load's wait for its network's adapter init ended: after [elapsedMs], [failed] or ready. */
internal data class AdapterInitOutcome(val elapsedMs: Long, val failed: Boolean)
