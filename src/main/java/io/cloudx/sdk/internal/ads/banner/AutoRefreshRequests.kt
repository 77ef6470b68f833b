package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.Job

/**
 * Holds states and functions to support banner auto-refreshing request/loading logic.
 *
 *  - Submitting a new request cancels any previous (unfinished) waiter and starts a new one.
 *  - [isLatest] checks whether a caller's request ID is still the latest one (the request is not stale).
 */
internal class AutoRefreshRequests {

    private val lock = Any()

    private var latest = 0L
    /**
     * Null before the first submit, so latestIsStop is false then.
     */
    private var latestStart: Boolean? = null

    private var waiter: Job? = null

    fun isLatest(id: Long): Boolean = synchronized(lock) { latest == id }

    fun latestIsStop(): Boolean = synchronized(lock) { latestStart == false }

    /**
     * There should be only one caller, who submitting both (`start` and `stop`) kinds of requests.
     */
    fun submit(start: Boolean, launchWaiter: (id: Long) -> Job) = synchronized(lock) {
        // Each submit gets a new id, so any older waiter fails isLatest.
        latest++
        latestStart = start
        // Launched under the lock, before the previous waiter is cancelled.
        launchWaiter(latest).also { job ->
            waiter?.cancel()
            waiter = job
        }
    }
}
