package io.cloudx.sdk.internal.ads.banner

/**
 * Serial executor: tasks run FIFO, ONE at a time, never nested. A task enqueued
 * while another task is running (including from inside that task) lines up
 * behind it instead of running in the middle of it. There are no threads or
 * locks beyond the pending-task queue itself.
 */
internal class SerialLifecycleExecutor(
    /**
     * Runs [drain] wherever it must execute, both for the first drain and when
     * the queue re-arms after the loop is left.
     */
    private val dispatch: (() -> Unit) -> Unit,
    private val onTaskFailure: (Exception) -> Unit,
) {
    private val lock = Any()
    private val tasks = ArrayDeque<() -> Unit>()

    /** True once a drain has claimed the loop — enqueuers only append. */
    private var drainScheduled = false

    fun execute(task: () -> Unit) {
        // The append and the flag check share one lock, so exactly one caller wins the right to
        // dispatch a drain while any others only append.
        val needDrain = synchronized(lock) {
            tasks.addLast(task)
            if (drainScheduled) {
                false
            } else {
                drainScheduled = true
                true
            }
        }
        // Called outside the lock, so enqueuers on other threads are not blocked while a drain
        // runs.
        if (needDrain) dispatch(::drain)
    }

    private fun drain() {
        try {
            while (true) {
                // Only the dequeue holds the lock and the task runs unlocked, so a task that
                // enqueues just appends behind itself.
                val task = synchronized(lock) { tasks.removeFirstOrNull() } ?: break
                try {
                    task()
                } catch (e: Exception) {
                    onTaskFailure(e)
                }
            }
        } finally {
            // Release the loop. If tasks are still pending (e.g. a failure escaped
            // the loop), the executor stays armed and re-drains on a fresh
            // dispatch instead of stranding the queue behind a permanently-set
            // `drainScheduled`.
            val reschedule = synchronized(lock) {
                // Clearing and rechecking under one lock keeps a task appended after the last
                // empty poll from being stranded.
                drainScheduled = false
                if (tasks.isNotEmpty()) {
                    drainScheduled = true
                    true
                } else {
                    false
                }
            }
            if (reschedule) dispatch(::drain)
        }
    }
}
