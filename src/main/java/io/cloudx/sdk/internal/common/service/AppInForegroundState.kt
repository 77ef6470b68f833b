package io.cloudx.sdk.internal.common.service

import android.app.ActivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * "Is the app in the foreground?" for the host app, from any thread.
 *
 * This is process state, read from the process lifecycle and, when that is
 * inconclusive, from the OS-reported process importance. It does not depend on
 * which Activity hosts the ad.
 */
object AppInForegroundState {

    /**
     * How long a process importance read is reused before
     * [ActivityManager.getMyMemoryState] is queried again.
     */
    const val IMPORTANCE_TTL_MS = 1_000L

    // Singleton entry point: sources the state from the process lifecycle and
    // the importance query, timed against the SDK's time provider.
    private val shared = Reader(
        lifecycleState = { ProcessLifecycleOwner.get().lifecycle.currentState },
        processImportance = ::processImportance,
        timeProvider = TimeProviderService(),
    )

    /**
     * The process's foreground state from [Reader.isInForeground]. null when it
     * cannot be determined.
     */
    fun isInForeground(): Boolean? = shared.isInForeground()

    /**
     * Whether an [ActivityManager] process importance counts as app-in-foreground:
     * `FOREGROUND` or `VISIBLE`. Anything else, and null, reads background.
     */
    fun isVisibleImportance(importance: Int?): Boolean =
        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

    /**
     * Queries the OS on every call with no caching. Reader memoizes the result.
     */
    fun processImportance(): Int {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance
    }

    /**
     * The foreground read over its three dependencies, so it can run against
     * fakes. The importance memo is per instance.
     *
     * @param lifecycleState Process lifecycle state, read first.
     * @param processImportance Process importance, read only when the lifecycle
     *   state is inconclusive.
     * @param timeProvider Elapsed-realtime source for the memo.
     */
    internal class Reader(
        private val lifecycleState: () -> Lifecycle.State,
        private val processImportance: () -> Int,
        private val timeProvider: TimeProviderService,
    ) {

        /** One memoized importance verdict and the instant it was read. */
        private class Memo(val visible: Boolean, val atMs: Long)

        /**
         * The memo is replaced as a whole immutable pair, so a reader never sees a verdict with
         * another read's instant. Concurrent misses may both query, and the last write wins.
         */
        @Volatile
        private var memo: Memo? = null

        /**
         * STARTED/RESUMED reads foreground and DESTROYED background. Otherwise the
         * process importance decides, reused for [IMPORTANCE_TTL_MS].
         */
        fun isInForeground(): Boolean? {
            // runCatching: reading the lifecycle state may throw.
            when (runCatching { lifecycleState() }.getOrNull()) {
                Lifecycle.State.STARTED, Lifecycle.State.RESUMED -> return true
                Lifecycle.State.DESTROYED -> return false
                // These states are inconclusive, as is a lifecycle read that threw.
                Lifecycle.State.INITIALIZED, Lifecycle.State.CREATED, null -> Unit
            }

            // null when the time provider throws. The memo is then neither served nor written, and
            // the importance is queried on every call.
            val nowMs = runCatching { timeProvider.elapsedRealtime() }.getOrNull()
            // Example: a memo with atMs=5_000 is reused at 5_999 and re-queried at 6_000. It is
            // also re-queried when the clock reads earlier than atMs.
            val m = this.memo
            // Serve a verdict read less than IMPORTANCE_TTL_MS ago.
            if (nowMs != null && m != null && nowMs - m.atMs in 0..<IMPORTANCE_TTL_MS) return m.visible

            // A failed query yields null, meaning unknown, and leaves the memo untouched.
            val importance = runCatching { processImportance() }.getOrNull() ?: return null
            val visible = isVisibleImportance(importance)
            // Memoize only a read that has an instant.
            if (nowMs != null) this.memo = Memo(visible, nowMs)
            return visible
        }
    }
}
