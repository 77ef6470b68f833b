/*
 * Bridges Android activity lifecycle events to an AdActivityDeparture tracker for one shown
 * full-screen ad. watch anchors the tracker on the given host activity and registers
 * application-wide callbacks that forward create, destroy and resume events to it. Each resume
 * verdict becomes one of the two caller callbacks. Closing the returned AutoCloseable unregisters
 * the callbacks and ends tracking.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Does the foreground tracking over activity lifecycle
 */
internal object ApplicationHostActivityObserver : HostActivityObserver {
    /**
     * @param onAdActivityLeftForeground -- full-screen ad is hidden by another activity or by switching to another app
     * @param onAdActivityReturnedToForeground -- full-screen ad is shown again
     */
    override fun watch(
        activity: Activity,
        onAdActivityLeftForeground: () -> Unit,
        onAdActivityReturnedToForeground: () -> Unit,
    ): AutoCloseable {
        val app = activity.application
        // The tracker takes plain objects, so the multi-window check casts back to Activity; here
        // it only receives activities from these callbacks.
        val departure = AdActivityDeparture(activity) {
            (it as Activity).isInMultiWindowMode
        }
        val callbacks = object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?,
            ) {
                departure.onCreated(activity)
            }

            // Passing isFinishing keeps a finishing activity from being learned as an app activity
            // class.
            override fun onActivityDestroyed(activity: Activity) =
                departure.onDestroyed(activity, activity.isChangingConfigurations, activity.isFinishing)

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Repeated resumes in the same state return NONE, so each callback fires once per
                // transition.
                when(departure.onResumed(activity)) {
                    AdActivityTransition.LEFT_FOREGROUND -> onAdActivityLeftForeground()
                    AdActivityTransition.RETURNED_TO_FOREGROUND -> onAdActivityReturnedToForeground()
                    AdActivityTransition.NONE -> Unit
                }
            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle,
            ) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        return AutoCloseable { app.unregisterActivityLifecycleCallbacks(callbacks) }
    }
}
