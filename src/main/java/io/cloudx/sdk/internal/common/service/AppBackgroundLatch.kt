package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide latch that answers whether the app has been foregrounded since a
 * [mark] was taken.
 *
 * The SDK observes the process lifecycle itself: the owner lifecycle from
 * [ownerLifecycleProvider] when it is already attached, otherwise [AppForeground].
 * The state is sampled when the observer is registered, and every `ON_STOP`
 * bumps a generation counter, so a STOP→START round-trip after a mark still
 * invalidates that mark.
 */
internal object AppBackgroundLatch {

    /**
     * Logs only failed registrations and the wait for an unattached owner lifecycle.
     */
    private val logger = CXLogger.forComponent("AppBackgroundLatch")

    /**
     * Guards a single registration across both install paths. Each failure path sets it back to
     * false so a later install() can retry.
     */
    private val registered = AtomicBoolean(false)

    /** Whether the state was actually seeded; false means it is unknown (not sampled yet or observation failed). */
    private val known = AtomicBoolean(false)

    /**
     * Set when the owner lifecycle was still INITIALIZED at install. The first
     * event it delivers seeds the state as backgrounded before that event is
     * applied.
     */
    private val awaitingAttach = AtomicBoolean(false)

    /** Count of `ON_STOP` events seen since install; a mark snapshots it. */
    private val stops = AtomicLong(0L)

    /**
     * Written by lifecycle callbacks and read by mark() on any thread without a lock.
     */
    @Volatile
    private var backgrounded: Boolean = false

    /**
     * Registers the process observer once per process.
     */
    fun install() {
        // A throwing provider is treated like an absent one, so the AppForeground path is taken.
        val ownerLifecycle = runCatching { ownerLifecycleProvider() }.getOrNull()
        // An owner lifecycle still in INITIALIZED has not attached. Its state means nothing yet,
        // so it is only used once it has moved past that.
        if (ownerLifecycle != null && ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
            install(ownerLifecycle)
            return
        }
        // Only the first caller registers. Later or concurrent calls return without touching
        // state.
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            // Sample the current process state so a consumer that attaches after
            // the process has already started sees it as foregrounded.
            backgrounded = !AppForeground.isStarted()
            // Set before addObserver. If addObserver throws, onFailure sets it back to false.
            known.set(true)
            // The owner lifecycle is unavailable or not attached yet, so follow
            // the AppForeground emitter instead.
            AppForeground.addObserver { _, event -> onLifecycleEvent(event) }
        }.onFailure { e ->
            // Registration failed: allow a retry and leave known=false so callers
            // fall back to their own heuristic.
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${e.message}")
        }
    }

    /**
     * Test hook: resets the latch. `installed=false` models a failed install
     * (known=false, so callers fall back). Also restores the default owner
     * lifecycle provider.
     */
    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0L)
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
        ownerLifecycleProvider = { ProcessLifecycleOwner.get().lifecycle }
    }

    /** Snapshot of the current state. `known=false` means the state was not seeded. */
    fun mark(): BackgroundMark {
        // Read the STOP generation before the flag: ON_STOP sets the flag first,
        // so a newer generation is never paired with a stale foreground flag.
        val stopCount = stops.get()
        return BackgroundMark(backgrounded, stopCount, known.get())
    }

    /**
     * True when the process has been foregrounded since [mark]: it was not
     * backgrounded at mark time and no STOP happened since. null when the state
     * was not seeded at mark time, which is distinct from a seeded `false`.
     */
    fun foregroundedSince(mark: BackgroundMark): Boolean? =
        if (!mark.known) null else !mark.backgrounded && stops.get() == mark.stops

    /**
     * Installs the latch against an explicit owner lifecycle. If that lifecycle
     * is not attached yet (INITIALIZED), the state stays unknown until its first
     * event.
     */
    internal fun install(lifecycle: Lifecycle) {
        // Same once-only guard as the no-argument install(). Whichever path wins first keeps the
        // registration.
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            if (lifecycle.currentState == Lifecycle.State.INITIALIZED) {
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                // STARTED and RESUMED read foreground. CREATED and DESTROYED read backgrounded.
                backgrounded = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                // Any event means the owner has attached; the pending flip is one-shot.
                if (awaitingAttach.compareAndSet(true, false)) {
                    // Seeded as backgrounded, then the event is applied. A first ON_START leaves a
                    // known foreground state. A first ON_CREATE leaves it backgrounded.
                    backgrounded = true
                    known.set(true)
                }
                onLifecycleEvent(event)
            })
        }.onFailure { e ->
            awaitingAttach.set(false)
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${e.message}")
        }
    }

    /**
     * `ON_STOP` marks the process backgrounded and bumps the generation a mark
     * snapshots; `ON_START` marks it foregrounded. Other events are ignored.
     */
    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // The flag is set before the increment. mark() relies on this order.
                backgrounded = true
                // Example: a mark taken at stops=2 while foregrounded. ON_STOP raises stops to 3
                // and ON_START clears the flag. foregroundedSince then returns false because 3 !=
                // 2.
                stops.incrementAndGet()
            }
            // The generation is left unchanged. A mark taken while backgrounded still reads false
            // after the app returns.
            Lifecycle.Event.ON_START -> backgrounded = false
            else -> Unit
        }
    }

    /**
     * This is separate from the top-level ownerLifecycleProvider in this package. Replacing one
     * does not change the other.
     */
    internal var ownerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }
}
