/*
 * Checks when AppBackgroundLatch.foregroundedSince answers true, false or null for a mark taken
 * from a hand-driven LifecycleRegistry. Each test first resets the latch to uninstalled and then
 * installs it, either through ownerLifecycleProvider or by passing the lifecycle directly. The
 * @After reset runs with default arguments, so no test leaves its owner installed.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBackgroundLatchTest {

    private val owner = object : LifecycleOwner {
        // createUnsafe builds a registry without main-thread checks, so the tests can send events
        // straight from the test thread.
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }

    @After
    fun reset() = AppBackgroundLatch.resetForTest()

    @Test
    fun goingToBackgroundAfterMarkMeansNotForegroundedSince() {
        AppBackgroundLatch.resetForTest(installed = false)
        // The provider has to be set before install(), because install() is called here with no
        // lifecycle argument.
        AppBackgroundLatch.ownerLifecycleProvider = { owner.lifecycle }
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        AppBackgroundLatch.install()

        val mark = AppBackgroundLatch.mark()
        assertEquals(true, AppBackgroundLatch.foregroundedSince(mark))

        // The owner is started again by the end, yet the stop between the mark and now makes
        // foregroundedSince false, so a return to the foreground does not hide the trip to the
        // background.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals("a stop and return since the mark", false, AppBackgroundLatch.foregroundedSince(mark))
    }

    @Test
    fun unattachedLifecycleLeavesStateUnknownUntilItsFirstEvent() {
        AppBackgroundLatch.resetForTest(installed = false)
        AppBackgroundLatch.install(owner.lifecycle)
        // A fresh registry is in INITIALIZED and has seen no event, so the answer is null;
        // ON_CREATE (created but not started) turns it into a definite false.
        assertNull(AppBackgroundLatch.foregroundedSince(AppBackgroundLatch.mark()))

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertEquals(false, AppBackgroundLatch.foregroundedSince(AppBackgroundLatch.mark()))
    }
}
