package io.cloudx.sdk.internal.ads.coordinator

import java.util.concurrent.ConcurrentHashMap

/** The SDK session's per-ad-unit coordinators, by ad unit id; dropped on deinitialize. */
internal object AdUnitCoordinators {
    private val coordinators = ConcurrentHashMap<String, Any>()

    fun clearAll() {
        coordinators.clear()
    }
}
