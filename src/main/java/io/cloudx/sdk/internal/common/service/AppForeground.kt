/*
 * Decides whether the app process is in the foreground and tells observers about ON_START and
 * ON_STOP. The engine prefers the process lifecycle owner's Lifecycle once it has left
 * INITIALIZED. Until then it counts started activities through activity callbacks, and it confirms
 * each stop with delayed process-importance checks on the main thread. The first event from the
 * owner hands control to the owner for good, and a delayed reconcile emits ON_STOP if the fallback
 * said ON_START but the owner is not visible. The object forwards every call to one replaceable
 * Engine.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Process-wide foreground detector.
 *
 * Uses the [ProcessLifecycleOwner] lifecycle once it has been attached; until then it falls back
 * to Activity lifecycle callbacks and process importance checks.
 */
object AppForeground {
    /**
     * Every dependency is passed in as a function or interface, so setEngineForTest can supply an
     * engine built with fakes; debounceMs is the delay before the first stop check and before the
     * handoff reconcile.
     */
    class Engine(
        private val ownerLifecycle: () -> Lifecycle,
        private val processImportance: () -> Int,
        private val mainThread: MainThread,
        private val registerActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val unregisterActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val debounceMs: Long = 700L,
    ) {
        /**
         * Ensures only the first install call does its work.
         */
        private val installed = AtomicBoolean(false)
        /**
         * Set only after install's main-thread block has seeded trackerStarted; until then
         * isStarted reads process importance directly.
         */
        private val seeded = AtomicBoolean(false)
        /**
         * Once true, activity callbacks and pending stop checks do nothing, because the owner
         * lifecycle alone drives events.
         */
        private val ownerAttached = AtomicBoolean(false)
        /**
         * Guards against adding a second owner observer; it is reset when adding fails, so a later
         * call retries.
         */
        private val observingOwner = AtomicBoolean(false)

        /**
         * The fallback's own foreground state, used while the owner is not attached.
         */
        @Volatile private var trackerStarted = false

        private val startedActivitiesLock = Any()
        /**
         * Weak keys let an activity that never reports onStopped be collected instead of pinning
         * the set; every access holds startedActivitiesLock.
         */
        private val startedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

        /**
         * Holds at most one pending check, which is either a stop check or a handoff reconcile, so
         * cancelPendingStop cancels whichever is queued.
         */
        @Volatile private var pendingStopRunnable: Runnable? = null

        /**
         * Records where each observer was registered, so removeObserver undoes exactly that
         * registration.
         */
        private val observerTargets = ConcurrentHashMap<LifecycleEventObserver, ObserverTarget>()

        private val observers = CopyOnWriteArraySet<LifecycleEventObserver>()

        /**
         * Set when an activity stops for a configuration change and cleared on the next activity
         * start.
         */
        @Volatile private var configChangeInProgress = false

        /**
         * Used to drop a repeated ON_START and to decide whether a handoff reconcile is needed.
         */
        @Volatile private var lastEmittedEvent: Lifecycle.Event? = null

        val activityCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            // A start cancels any queued stop check, so a stop quickly followed by a start
            // (switching activities, for example) emits nothing; only the first start after a stop
            // emits ON_START.
            override fun onActivityStarted(activity: Activity) {
                if (ownerAttached.get()) return
                cancelPendingStop()
                if (configChangeInProgress) {
                    configChangeInProgress = false
                }
                synchronized(startedActivitiesLock) {
                    startedActivities.add(activity)
                }
                if (!trackerStarted) {
                    trackerStarted = true
                    lastEmittedEvent = Lifecycle.Event.ON_START
                    notifyObservers(Lifecycle.Event.ON_START)
                }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                if (ownerAttached.get()) return
                // A recreating activity is still removed, but the stop check is only scheduled;
                // the recreated activity's start normally arrives within the debounce and cancels
                // it.
                if (activity.isChangingConfigurations) {
                    val wasLastStarted = synchronized(startedActivitiesLock) {
                        startedActivities.remove(activity)
                        startedActivities.isEmpty()
                    }
                    configChangeInProgress = true
                    if (wasLastStarted && trackerStarted) {
                        cancelPendingStop()
                        scheduleStopCheck()
                    }
                    return
                }
                val removed = synchronized(startedActivitiesLock) {
                    startedActivities.remove(activity)
                }
                val isEmpty = synchronized(startedActivitiesLock) {
                    startedActivities.isEmpty()
                }
                // Returns only when the activity was unknown and others are still started; an
                // unknown activity with an empty set still schedules a check.
                if (!removed && !isEmpty) return
                if (trackerStarted) {
                    cancelPendingStop()
                    scheduleStopCheck()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        }

        fun install(context: Context) {
            if (!installed.compareAndSet(false, true)) return
            // post runs the block inline when already on the main thread, otherwise it queues the
            // block on the main looper.
            mainThread.post {
                val application = context.applicationContext as? Application ?: context as? Application
                if (application != null) {
                    registerActivityCallbacks(application, activityCallbacks)
                }
                observeOwnerIfNeeded()
                val attachedLifecycle = runCatching { ownerLifecycle() }.getOrNull()
                // If the owner already reports a state, it takes over right away; otherwise the
                // fallback is seeded from process importance, and a missing value
                // (IMPORTANCE_GONE) counts as background.
                if (attachedLifecycle != null && attachedLifecycle.currentState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                } else {
                    val importance = runCatching { processImportance() }
                        .getOrDefault(ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE)
                    trackerStarted = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    if (trackerStarted) {
                        lastEmittedEvent = Lifecycle.Event.ON_START
                        // Seeded as started with no activities tracked yet, so a stop check later
                        // confirms or withdraws that state.
                        scheduleStopCheck()
                    }
                }
                seeded.set(true)
            }
        }

        /**
         * Preference order: a live owner state, then the attached flag, then the seeded tracker,
         * then raw importance.
         */
        fun isStarted(): Boolean {
            val ownerState = runCatching { ownerLifecycle() }.getOrNull()?.currentState
            if (ownerState != null && ownerState != Lifecycle.State.INITIALIZED) {
                return ownerState.isAtLeast(Lifecycle.State.STARTED)
            }
            if (ownerAttached.get()) {
                // Attached but the owner is unreadable or still INITIALIZED gives false.
                return ownerState?.isAtLeast(Lifecycle.State.STARTED) == true
            }
            if (installed.get() && seeded.get()) {
                return trackerStarted
            }
            val importance = runCatching { processImportance() }
                .getOrDefault(ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE)
            return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }

        /**
         * A live owner receives the observer directly. Otherwise the observer joins the tracker
         * set and stays there even after the owner attaches, where onOwnerEvent reaches it through
         * notifyObservers.
         */
        fun addObserver(observer: LifecycleEventObserver) {
            val ownerLifecycle = runCatching { ownerLifecycle() }.getOrNull()
            if (ownerLifecycle != null && ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
                ownerAttached.set(true)
                observerTargets[observer] = ObserverTarget.OWNER
                ownerLifecycle.addObserver(observer)
            } else {
                observeOwnerIfNeeded()
                observers.add(observer)
                observerTargets[observer] = ObserverTarget.TRACKER
            }
        }

        fun removeObserver(observer: LifecycleEventObserver) {
            when (observerTargets.remove(observer)) {
                ObserverTarget.OWNER -> {
                    runCatching { ownerLifecycle().removeObserver(observer) }
                }
                ObserverTarget.TRACKER -> {
                    observers.remove(observer)
                }
                // Observer of unknown origin: detaching from both targets covers either case.
                null -> {
                    observers.remove(observer)
                    runCatching { ownerLifecycle().removeObserver(observer) }
                }
            }
        }

        val events: Flow<Lifecycle.Event>
            get() = callbackFlow {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                        trySend(event)
                    }
                }

                addObserver(observer)

                awaitClose {
                    removeObserver(observer)
                }
            }.buffer().flowOn(Dispatchers.Main.immediate)

        internal fun notifyObservers(event: Lifecycle.Event) {
            // If ProcessLifecycleOwner.get() throws, a wrapper owner that exposes ownerLifecycle
            // is passed instead; an exception from one observer is swallowed so the rest are still
            // notified.
            val owner = runCatching { ProcessLifecycleOwner.get() }
                .getOrElse { object : LifecycleOwner { override val lifecycle: Lifecycle get() = ownerLifecycle() } }
            for (observer in observers) {
                runCatching { observer.onStateChanged(owner, event) }
            }
        }

        private fun cancelPendingStop() {
            pendingStopRunnable?.let { pending ->
                mainThread.removeCallbacks(pending)
                pendingStopRunnable = null
            }
        }

        /**
         * The first check runs after debounceMs. While the set is empty but importance still looks
         * visible, it reschedules with delays of 700, 1400, 2800 and then 5000 ms. The elapsed sum
         * runs 700, 2100, 4900, 9900, then adds 5000 each time, and it is rescheduled while the
         * sum is below 60000, so the last run sees 64900 and stops. The tracker then stays started
         * until another activity stop schedules a new check.
         */
        private fun scheduleStopCheck(
            delayMs: Long = debounceMs,
            recheckAttempt: Int = 0,
            recheckElapsedMs: Long = 0L,
        ) {
            val checkRunnable = Runnable {
                // Cleared first so cancelPendingStop cannot remove a runnable that is already
                // running.
                pendingStopRunnable = null
                if (ownerAttached.get()) return@Runnable
                if (!trackerStarted) return@Runnable
                val isEmpty = synchronized(startedActivitiesLock) {
                    startedActivities.isEmpty()
                }
                val importance = runCatching { processImportance() }
                    .getOrDefault(ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE)
                val stillForeground = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                // ON_STOP requires both no started activities and an importance that is neither
                // FOREGROUND nor VISIBLE.
                if (isEmpty && !stillForeground && trackerStarted) {
                    trackerStarted = false
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                } else if (isEmpty && trackerStarted && recheckElapsedMs < MAX_RECHECK_DURATION_MS) {
                    // No started activities but the process still looks visible: recheck with growing delays.
                    val nextDelay = when (recheckAttempt) {
                        0 -> 700L
                        1 -> 1400L
                        2 -> 2800L
                        else -> 5000L
                    }
                    scheduleStopCheck(
                        delayMs = nextDelay,
                        recheckAttempt = recheckAttempt + 1,
                        recheckElapsedMs = recheckElapsedMs + nextDelay,
                    )
                }
            }
            pendingStopRunnable = checkRunnable
            mainThread.postDelayed(delayMs, checkRunnable)
        }

        /**
         * Adding the observer can throw when the owner is unavailable; onFailure reopens the guard
         * for the next caller.
         */
        private fun observeOwnerIfNeeded() {
            if (!observingOwner.compareAndSet(false, true)) return
            runCatching {
                val owner = ownerLifecycle()
                if (owner.currentState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                }
                owner.addObserver(LifecycleEventObserver { _, event ->
                    onOwnerEvent(event)
                })
            }.onFailure {
                observingOwner.set(false)
            }
        }

        private fun onOwnerEvent(event: Lifecycle.Event) {
            // True only for the first owner event; from then on the fallback is disabled.
            val onlySecondaryHadState = ownerAttached.compareAndSet(false, true)
            if (onlySecondaryHadState ||
                event == Lifecycle.Event.ON_START ||
                event == Lifecycle.Event.ON_STOP
            ) {
                // The first owner event, or any start or stop, supersedes the fallback's queued
                // stop check.
                cancelPendingStop()
            }
            // For example: the fallback emitted ON_START and the first owner event is ON_CREATE.
            // The owner may never send a matching ON_STOP, so a reconcile checks visibility after
            // the debounce.
            if (onlySecondaryHadState &&
                event != Lifecycle.Event.ON_START &&
                lastEmittedEvent == Lifecycle.Event.ON_START
            ) {
                scheduleHandoffReconcile()
            }
            when (event) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP -> {
                    // Suppresses a duplicate ON_START when the fallback already emitted one.
                    if (event == Lifecycle.Event.ON_START &&
                        lastEmittedEvent == Lifecycle.Event.ON_START
                    ) {
                        return
                    }
                    lastEmittedEvent = event
                    notifyObservers(event)
                }
                else -> Unit
            }
        }

        /**
         * Shares pendingStopRunnable, so a later owner ON_START or ON_STOP cancels the reconcile
         * before it runs.
         */
        private fun scheduleHandoffReconcile() {
            val reconcileRunnable = Runnable {
                pendingStopRunnable = null
                val ownerVisible = runCatching {
                    ownerLifecycle().currentState.isAtLeast(Lifecycle.State.STARTED)
                }.getOrDefault(false)
                if (!ownerVisible && lastEmittedEvent == Lifecycle.Event.ON_START) {
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                }
            }
            pendingStopRunnable = reconcileRunnable
            mainThread.postDelayed(debounceMs, reconcileRunnable)
        }

        private enum class ObserverTarget {
            OWNER,
            TRACKER,
        }
    }

    /**
     * Lets the engine schedule work without depending on the Android main looper directly.
     */
    interface MainThread {
        fun isCurrent(): Boolean
        fun post(block: () -> Unit)
        fun postDelayed(delayMs: Long, runnable: Runnable)
        fun removeCallbacks(runnable: Runnable)
    }

    class AndroidMainThread : MainThread {
        /**
         * Created lazily, so no Handler exists until the first post or schedule.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun isCurrent(): Boolean =
            runCatching { Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper() }.getOrDefault(true)

        override fun post(block: () -> Unit) {
            if (isCurrent()) {
                block()
                return
            }
            // If posting throws, the block runs immediately on the calling thread.
            if (runCatching { handler.post { block() } }.isFailure) {
                block()
            }
        }

        override fun postDelayed(delayMs: Long, runnable: Runnable) {
            // If scheduling throws, the runnable runs at once and the delay is ignored.
            if (runCatching { handler.postDelayed(runnable, delayMs) }.isFailure) {
                runnable.run()
            }
        }

        override fun removeCallbacks(runnable: Runnable) {
            runCatching { handler.removeCallbacks(runnable) }
        }
    }

    /**
     * Upper bound on the summed recheck delays in scheduleStopCheck.
     */
    private const val MAX_RECHECK_DURATION_MS = 60000L

    private val logger: CloudXLogger = CXLogger.forComponent("AppForeground")

    /**
     * Reads this process's importance through ActivityManager.getMyMemoryState. The default engine
     * calls it through a lambda on each use, so replacing this var takes effect without rebuilding
     * the engine.
     */
    internal var processImportanceProvider: () -> Int = {
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        processInfo.importance
    }

    /**
     * Volatile so a replacement engine is seen by other threads.
     */
    @Volatile private var engine: Engine = createDefaultEngine()

    private fun createDefaultEngine(): Engine =
        Engine(
            ownerLifecycle = { ProcessLifecycleOwner.get().lifecycle },
            processImportance = { processImportanceProvider() },
            mainThread = AndroidMainThread(),
            registerActivityCallbacks = { application, callbacks -> application.registerActivityLifecycleCallbacks(callbacks) },
            unregisterActivityCallbacks = { application, callbacks -> application.unregisterActivityLifecycleCallbacks(callbacks) },
        )

    /**
     * Whether the process is currently considered to be in the foreground.
     */
    fun isStarted(): Boolean = engine.isStarted()

    /**
     * Registers [observer] for process lifecycle events.
     */
    fun addObserver(observer: LifecycleEventObserver) {
        engine.addObserver(observer)
    }

    /**
     * Flow of ON_START/ON_STOP [Lifecycle.Event] values.
     * The returned flow runs on the main thread and stays alive until the collector cancels it, at which point
     * the temporary observer is removed.
     */
    val events: Flow<Lifecycle.Event>
        get() = engine.events

    /**
     * Safe to call multiple times; subsequent invocations are no-ops.
     */
    fun install(context: Context) {
        engine.install(context)
    }

    /**
     * Removes a previously added [LifecycleEventObserver].
     */
    fun removeObserver(observer: LifecycleEventObserver) {
        engine.removeObserver(observer)
    }

    /**
     * The fresh engine starts uninstalled, so install must run again before it tracks activities.
     */
    internal fun resetForTest() {
        processImportanceProvider = {
            val processInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(processInfo)
            processInfo.importance
        }
        engine = createDefaultEngine()
    }

    /**
     * Replaces the engine without installing it; the caller decides whether to call install.
     */
    internal fun setEngineForTest(testEngine: Engine) {
        this.engine = testEngine
    }
}
