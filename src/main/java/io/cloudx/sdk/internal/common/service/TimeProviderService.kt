package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** Clock source; open so tests and callers can substitute their own. */
internal open class TimeProviderService {
    /** Wall-clock time in milliseconds since the epoch. */
    open fun currentTime(): Long = System.currentTimeMillis()

    /** Milliseconds since boot, including deep sleep. */
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /** Milliseconds since boot, not counting deep sleep. */
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
