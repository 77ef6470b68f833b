/*
 * Drives AppForeground.Engine with injected fakes: the owner lifecycle, the process importance, a
 * hand-run main thread, and activity callbacks captured at install. The tests check that
 * overlapping activity starts give a single ON_START and that the last stop gives ON_STOP only
 * after a delayed runnable runs. They also check that once the owner lifecycle reports its own
 * events, activity callbacks add nothing more. The observer is added after install, and every
 * event it receives lands in seen.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppForegroundTest {

    /** Runs posts at once and keeps delayed runnables until [runDelayed]. */
    private class ManualMainThread : AppForeground.MainThread {
        /**
         * postDelayed stores runnables here and removeCallbacks deletes them, so a delayed stop
         * that the engine cancels never runs in runDelayed.
         */
        val delayed = mutableListOf<Runnable>()
        override fun isCurrent() = true
        override fun post(block: () -> Unit) = block()
        override fun postDelayed(delayMs: Long, runnable: Runnable) { delayed += runnable }
        override fun removeCallbacks(runnable: Runnable) { delayed.remove(runnable) }
        /**
         * The list is copied and cleared before anything runs, so a runnable that posts another
         * delayed runnable leaves it queued for the next call instead of changing the list being
         * iterated.
         */
        fun runDelayed() = delayed.toList().also { delayed.clear() }.forEach { it.run() }
    }

    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }
    private val mainThread = ManualMainThread()
    /**
     * The importance starts at IMPORTANCE_GONE and no test changes it.
     */
    private var importance = RunningAppProcessInfo.IMPORTANCE_GONE
    private lateinit var callbacks: Application.ActivityLifecycleCallbacks
    private val seen = mutableListOf<Lifecycle.Event>()

    private fun engine() = AppForeground.Engine(
        ownerLifecycle = { owner.lifecycle },
        processImportance = { importance },
        mainThread = mainThread,
        registerActivityCallbacks = { _, cb -> callbacks = cb },
        unregisterActivityCallbacks = { _, _ -> },
    ).apply {
        install(RuntimeEnvironment.getApplication())
        addObserver(LifecycleEventObserver { _, event -> seen += event })
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun activitiesStartingAndStoppingReportStartThenStop() {
        val engine = engine()
        val first = activity()
        callbacks.onActivityStarted(first)
        callbacks.onActivityStarted(activity())
        // Two started activities still produce exactly one ON_START.
        assertEquals(listOf(Lifecycle.Event.ON_START), seen)

        callbacks.onActivityStopped(first)
        // Running the delayed runnables after one of the two activities stops adds no ON_STOP.
        mainThread.runDelayed()
        assertEquals("one activity is still started", listOf(Lifecycle.Event.ON_START), seen)

        // isStarted is read through the AppForeground facade, so the engine is set globally and
        // reset in finally to keep other tests from seeing it.
        AppForeground.setEngineForTest(engine)
        try {
            assertEquals(true, AppForeground.isStarted())
        } finally {
            AppForeground.resetForTest()
        }
    }

    @Test
    fun lastActivityStoppedReportsStopAfterDebounce() {
        val engine = engine()
        val only = activity()
        callbacks.onActivityStarted(only)
        callbacks.onActivityStopped(only)
        // The stop is not reported at once; the ON_STOP only appears after runDelayed runs the
        // posted runnable.
        assertEquals(listOf(Lifecycle.Event.ON_START), seen)
        mainThread.runDelayed()
        assertEquals(listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP), seen)
        assertFalse(engine.isStarted())
    }

    @Test
    fun handOffToProcessLifecycleDoesNotDoubleEvents() {
        engine()
        callbacks.onActivityStarted(activity())
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The owner's ON_START and ON_RESUME after an activity start add no event: seen keeps a
        // single ON_START, and ON_RESUME is not forwarded.
        assertEquals(listOf(Lifecycle.Event.ON_START), seen)

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Activity callbacks are ignored once the owner has taken over.
        callbacks.onActivityStopped(activity())
        mainThread.runDelayed()
        // The single ON_STOP here comes from the owner; the activity stop and the delayed
        // runnables contribute nothing.
        assertEquals(listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP), seen)
    }
}
