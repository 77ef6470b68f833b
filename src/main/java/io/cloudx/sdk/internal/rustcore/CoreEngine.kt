package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import io.cloudx.sdk.internal.rustcore.wire.FLAT_CHECKS
import io.cloudx.sdk.internal.rustcore.wire.FlatBatch
import io.cloudx.sdk.internal.rustcore.wire.FlatCmd
import io.cloudx.sdk.internal.rustcore.wire.FlatEventWriter
import io.cloudx.sdk.internal.rustcore.wire.StepResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Host side of the command engine: posts events into a batch and runs the command
 * batches the Rust core returns.
 *
 * A batch executes on the caller's thread: [post] and [request] are synchronous,
 * so results reach the platform in order. Events are queued in [queue] and drained
 * in order; nested calls made while draining step on their own per-depth writer.
 *
 * Failures are isolated. If the engine dies (core step failure, undecodable bytes,
 * nested engine calls hitting the depth limit) it disables itself for the session:
 * pending callbacks and death listeners are run in order, and future calls return
 * their fallback. The one exception is a throwing *command handler*: the failure is
 * logged and execution continues.
 */
internal class CoreEngine(
    private val backend: CoreBackend,
    private val mainPoster: MainPoster = MainPoster.default,
) {
    @PublishedApi
    internal val lock = ReentrantLock()

    // Command sinks keyed by target.
    private val sinks = IntMap<FlatSink>()

    // Events queued for the next outermost step.
    @PublishedApi
    internal val queue = FlatEventWriter()

    // One event writer per execution depth, so a write lambda that itself posts
    // never clobbers the buffer its parent's queued events are still sketched into.
    private val stepWriters = arrayOfNulls<FlatEventWriter>(MAX_DEPTH)

    // One batch per execution depth, so batches nest cleanly.
    private val batches = arrayOfNulls<FlatBatch>(MAX_DEPTH)

    // Callbacks of deferred events the core has not accepted yet; run if the engine dies.
    @PublishedApi
    internal val undelivered = ArrayDeque<() -> Unit>()

    private val logger: CloudXLogger = CXLogger.forComponent("CoreEngine")
    private val nextTarget = AtomicInteger(1)

    @PublishedApi
    internal var draining = false

    @PublishedApi
    internal var writing = false

    @PublishedApi
    internal var open = 0
    private var destroyPending = false
    private var fifoPending = false

    // Disables this engine for the session after an unrecoverable failure,
    // without taking down the process.
    @Volatile
    var isDead = false
        private set
    private val deathListeners = CopyOnWriteArrayList<() -> Unit>()
    private val lastDeathListeners = CopyOnWriteArrayList<() -> Unit>()

    private fun die(reason: String) {
        // die runs at most once; later failures after death are ignored.
        if (isDead) return

        isDead = true
        logger.e("Rust core disabled for this session: $reason")
        // Buffered, not-yet-executed events are dropped.
        queue.reset()
        for (w in stepWriters) w?.reset()

        // Callbacks of events the core never accepted, run below in order.
        val unconsumed = undelivered.toList()

        undelivered.clear()
        // If a batch is still open, destruction is postponed to closeBatch.
        releaseBackend()

        // Fire the observers synchronously, after the release so they see the
        // core dead. Last-listener hooks follow every regular listener, so a
        // teardown runs only once the regular handlers finished.

        val dieListeners = deathListeners.toList()
        val lastListeners = lastDeathListeners.toList()

        deathListeners.clear()
        lastDeathListeners.clear()

        for (l in dieListeners) runCatching { l() }
        for (l in unconsumed) runCatching { l() }
        for (l in lastListeners) runCatching { l() }
    }

    /** Steps the queued events in order until the queue is empty and no FIFO work is pending. */
    private fun drainLoopLocked() {
        while (!isDead && (!queue.isEmpty() || fifoPending)) {
            val pending = undelivered.size
            // Null means the engine already died and ran the undelivered callbacks, so none are
            // dropped here.
            val b = stepLocked(queue, STEP_DRAIN) ?: break
            accepted(pending)
            // The depth is raised before executing, so a nested request steps at the next depth.
            // closeBatch in finally lowers it again even if a command throws.
            open++

            try {
                for (i in 0 until b.count) {
                    // Once dead, the rest of the batch is skipped.
                    if (isDead) break
                    execute(b, b.cmd(i))
                }
            } finally {
                closeBatch()
            }
        }
    }

    /** Routes one decoded command to its sink; a failing sink is logged. */
    private fun execute(b: FlatBatch, c: FlatCmd) {
        val sink = sinks[b.getTarget(c)] ?: return // unregistered target: drop
        try {
            sink.execute(b, c)
        } catch (e: Exception) {
            // Isolate one command's failure so later commands still run.
            logger.e("Command ${b.getKind(c)} failed", e)
        }
    }

    private fun releaseBackend() {
        destroyPending = true

        // A batch still open may be executing commands from a batch made from this backend.
        // Destruction waits until closeBatch brings open back to zero.
        if (open == 0) {
            destroyPending = false
            runCatching { backend.destroy() }
        }
    }

    /** Drops the first [n] undelivered callbacks once the core accepted their events. */
    fun accepted(n: Int) {
        // n is the callback count taken before the step, so callbacks deferred by commands of the
        // same batch stay queued. For example, with 5 pending, a step that accepts them, and 2
        // more deferred while executing, the first 5 are dropped and 2 remain.
        if (n == undelivered.size) undelivered.clear() else repeat(n) { undelivered.removeFirst() }
    }

    /**
     * Runs [listener] at most once when the engine dies. If already dead, runs immediately.
     *
     * Regular listeners fire before [last] listeners; with [onMainThread] the listener is posted
     * through the main poster. The returned function unregisters the listener so cancelled
     * callbacks don't leak.
     */
    fun addDeathListener(last: Boolean = false, onMainThread: Boolean = false, listener: () -> Unit): () -> Unit {
        val bucket = if (last) lastDeathListeners else deathListeners

        // At most one run, even if unregistering races with death.

        val ran = AtomicBoolean()

        // The same once wrapper is both stored and removed, so removal matches by identity.
        val once: () -> Unit = { if (ran.compareAndSet(false, true)) if (onMainThread) mainPoster.post(listener) else listener() }
        val cancelled = lock.withLock {
            if (isDead) true else {
                bucket += once
                false
            }
        }

        // On an already dead engine, the listener runs at once, outside the lock, and there is
        // nothing to unregister.
        if (cancelled) {
            runCatching { once() }
            return {}
        }

        return {
            lock.withLock {
                // Marking it as run before removal means it can never fire afterwards, even from a
                // list die already copied.
                ran.set(true)

                bucket -= once
            }
        }
    }

    /** Applies core config JSON. Returns false if not accepted or the engine is dead. */
    fun applyConfig(configJson: ByteArray): Boolean = lock.withLock {
        if (isDead) false
        else runCatching { backend.applyConfig(configJson) }.getOrDefault(false)
    }

    /** Applies an already parsed core config, by id. */
    fun applyParsed(configId: Int): Boolean = lock.withLock {
        if (isDead) false
        else runCatching { backend.applyParsed(configId) }.getOrDefault(false)
    }

    /** Dies on runaway recursion. False if over the limit; the caller must abort. */
    fun checkDepth(): Boolean {
        // With MAX_DEPTH 4, a fifth nested level kills the engine rather than recursing further.
        if (open < MAX_DEPTH) return true

        die("engine depth $open")
        return false
    }

    /** Dev tripwire: throws on re-entry from an event write lambda, before corrupting state. */
    fun checkNotWriting() {
        if (FLAT_CHECKS) {
            check(!writing && !queue.writing && stepWriters.all { w -> w == null || !w.writing }) {
                "Cannot re-enter the engine from an event write lambda"
            }
        }
    }

    /** Closes the current depth level and runs a deferred destruction at the outermost one. */
    fun closeBatch() {
        open--
        if (open == 0 && destroyPending) releaseBackend()
    }

    /**
     * Queues an event without stepping it now; [undelivered] runs if the engine dies
     * before the core accepts it. Forces a drain once [MAX_DEFERRED] are pending.
     * Returns false if the engine is dead.
     */
    inline fun defer(noinline undelivered: () -> Unit, write: (FlatEventWriter) -> Unit): Boolean = lock.withLock {
        if (isDead) return@withLock false

        writeEvents(queue, write)
        this.undelivered.addLast(undelivered)
        // At 64 pending callbacks the queue is stepped now. When a drain is already running,
        // drainLocked returns and the running loop picks the events up.
        if (this.undelivered.size >= MAX_DEFERRED) drainLocked()
        true
    }

    /** Runs [write] against [w], rolling the writer back if it throws. */
    inline fun writeEvents(w: FlatEventWriter, write: (FlatEventWriter) -> Unit) {
        checkNotWriting()
        // Marks are taken before writing, so rollback removes exactly what this write added and
        // keeps earlier queued events.
        val pos = w.posMark()
        val count = w.countMark()
        writing = true
        try {
            write(w)
        } catch (e: Throwable) {
            // Roll back this writer fully so it is safe to reuse.
            try {
                w.rollback(pos, count)
            } finally {
                // The flag is cleared and end called even if rollback throws; the write's own
                // exception is still rethrown.
                writing = false
                w.end()
            }
            throw e
        }
        writing = false
        w.end()
    }

    /**
     * Writes a one-way event into the shared queue and drains it on the caller's thread.
     * Does nothing when the engine is dead.
     */
    @Suppress("TooGenericExceptionCaught")
    inline fun post(write: (FlatEventWriter) -> Unit) {
        lock.withLock {
            if (isDead) return

            writeEvents(queue, write)
            drainLocked()
        }
    }

    /** Removes a handler from dispatch. */
    fun unregister(target: Int) {
        lock.withLock { sinks.remove(target) }
    }

    /** Registers [sink] under a newly assigned target and returns that target. */
    fun registerFlat(sink: FlatSink) = lock.withLock {
        // Targets start at 1 and are never reused after unregister.
        val target = nextTarget.getAndIncrement()
        sinks[target] = sink

        target
    }

    /**
     * Runs [write]'s event batch and, via [read], hands the caller its typed reply
     * read straight off the batch with the batch's reply count. Executes on the
     * caller's thread. A nested call made while draining is stepped on its own
     * per-depth writer and read at once. [orElse] fires when the engine is dead,
     * too deep, or the step fails.
     */
    @Suppress("TooGenericExceptionCaught")
    inline fun <R> request(write: (FlatEventWriter) -> Unit, orElse: () -> R, read: (FlatBatch, Int) -> R): R = lock.withLock {
        // Depth is checked before anything is written, so an over-deep request leaves the queue
        // untouched.
        if (isDead || !checkDepth()) orElse()
        else if (!draining) {
            // The common path: same buffer as [post]; the batch's remaining commands
            // and any queued events are run before the reply is read.
            val pending = undelivered.size
            writeEvents(queue, write)
            val b = stepLocked(queue, STEP_PUMP) ?: return@withLock orElse()
            // The step consumed the whole queue, including earlier deferred events, so their
            // callbacks are no longer owed.
            accepted(pending)
            open++
            try {
                // Commands before index replyCount are not executed here; they are left for read.
                // Later commands and any queued events run first.
                runFromLocked(b, b.replyCount)
                if (isDead) orElse() else read(b, b.replyCount)
            } finally {
                closeBatch()
            }
        } else {
            // Called from a command while draining: step on this depth's own writer
            // and read the reply at once.
            val w = stepWriter()
            writeEvents(w, write)
            // The per-depth writer never holds deferred events, so no undelivered callbacks are
            // accepted here.
            val b = stepLocked(w, 0) ?: return@withLock orElse()
            open++
            try {
                read(b, b.replyCount)
            } finally {
                closeBatch()
            }
        }
    }

    /**
     * Steps the events written into [w] through the core at the current depth and
     * returns the decoded batch, or null after the engine died. [flags] is one of the
     * STEP_* values or 0. [w] is always reset.
     */
    fun stepLocked(
        w: FlatEventWriter,
        flags: Int,
    ): FlatBatch? {
        CoreTokens.reap()

        // The step depth is the number of batches currently open, taken before the caller opens
        // this one.
        val depth = open
        if (depth >= MAX_DEPTH) {
            w.reset()
            die("engine depth $depth")
            return null
        }
        // This only ever raises the shared maximum; a lost compareAndSet rereads and retries while
        // depth is still higher.
        var seen = maxDepthSeen.get()
        while (depth > seen) {
            if (maxDepthSeen.compareAndSet(seen, depth)) break
            seen = maxDepthSeen.get()
        }

        val ptr = w.finish()
        // This stays negative if stepFlat throws, so a throwing step takes the same failure path
        // as a negative result.
        var bufferOrFifo = -1L
        try {
            bufferOrFifo = backend.stepFlat(depth, w.buffer, ptr, flags)
        } catch (e: Throwable) {
            // A throwing step counts as a failed one.
        } finally {
            // The writer is emptied whether or not the step threw, so it is reusable after a
            // failure.
            w.reset()
        }

        if (bufferOrFifo < 0L) {
            die("engine step failed")
            return null
        }

        // Batches are cached per depth, so a nested step at depth+1 never overwrites the batch its
        // parent is still executing.
        val out = batches[depth] ?: FlatBatch.forDepth(backend, depth).also { batches[depth] = it }
        try {
            out.load(bufferOrFifo)
        } catch (e: Exception) {
            // Undecodable bytes are fatal for the engine.
            die("undecodable commands: ${e.message}")
            return null
        }
        // While FIFO work is pending, the drain loop keeps stepping even with an empty queue.
        fifoPending = StepResult.fifoPending(bufferOrFifo)
        return out
    }

    /**
     * The writer for a nested step at the current depth, created on first use, so a
     * parent's pending events stay intact in [queue].
     */
    fun stepWriter(): FlatEventWriter =
        stepWriters[open] ?: FlatEventWriter(4096).also { stepWriters[open] = it }

    /** Executes [b]'s commands from index [from], then drains if not already draining. Stops when dead. */
    fun runFromLocked(b: FlatBatch, from: Int) {
        val prev = draining // restored afterwards, so only the outermost caller drains
        draining = true
        try {
            for (i in from until b.count) {
                // Returning here still restores draining through finally.
                if (isDead) return
                execute(b, b.cmd(i))
            }

            if (!prev) drainLoopLocked()
        } finally {
            draining = prev
        }
    }

    fun drainLocked() {
        // Nested calls only queue; the outermost drain steps everything, keeping event order.
        if (draining) return
        draining = true
        try {
            drainLoopLocked()
        } finally {
            draining = false
        }
    }

    /** Disables the engine, drops its pending state and releases the backend. */
    fun destroy() = lock.withLock {
        // Unlike die, this runs no death listeners or undelivered callbacks; they are discarded.
        isDead = true
        queue.reset()
        for (w in stepWriters) w?.reset()
        undelivered.clear()
        sinks.clear()
        deathListeners.clear()
        lastDeathListeners.clear()
        releaseBackend()
    }

    companion object {
        /** Depth ceiling of the execution engine. */
        const val MAX_DEPTH = 4

        /** Number of pending deferred callbacks that forces a drain. */
        const val MAX_DEFERRED = 64

        const val STEP_PUMP = 1

        const val STEP_OBSERVE = 2

        const val STEP_DRAIN = 4

        /** Deepest execution depth seen. */
        @JvmField
        val maxDepthSeen = AtomicInteger()
    }
}
