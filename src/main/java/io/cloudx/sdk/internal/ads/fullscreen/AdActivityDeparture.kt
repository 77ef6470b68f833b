package io.cloudx.sdk.internal.ads.fullscreen

import java.util.Collections
import java.util.WeakHashMap
import kotlin.reflect.KClass

/**
 * Detects whether a shown full-screen ad activity has left the foreground and whether it later
 * returned to it, by watching activity lifecycle events only.
 *
 * Free of `android.app` calls: activities are passed as plain objects. Fed activity-lifecycle
 * events by [ApplicationHostActivityObserver]; [onResumed] returns an [AdActivityTransition] for
 * the caller to act on.
 */
internal class AdActivityDeparture(
    private val host: Any,
    /**
     * True when the given activity is in split-screen/picture-in-picture mode.
     */
    private val inMultiWindow: (Any) -> Boolean = { _ -> false },
) {

    /** The activity the full-screen ad is presented in (once it has been seen resumed). */
    private var adActivity: Any? = null

    /**
     * The class of [adActivity]. A recreated ad activity is a new instance, so it is recognized
     * by its class. The assumption is that there is just one activity for the full-screen ad creative.
     *
     * CAUTION this is a weak connection: another instance of the same class would be taken for the ad activity.
     */
    private var adActivityClass: KClass<*>? = null
    // Set between the ad activity's configuration-change destroy and the arrival of its
    // replacement. It is cleared once the new instance is seen in onCreated or onResumed.
    private var awaitingRecreation = false
    // Stays false until the ad activity is first identified, so left() reports nothing before
    // that.
    private var inForeground = false

    /**
     * Whether the ad activity was destroyed without being recreated. From then on, [onResumed]
     * only counts activities from [createdSinceShow] as a return.
     */
    private var adGone = false

    /**
     * Activities created since the show that are not known to belong to the app; held weakly.
     */
    private val createdSinceShow: MutableSet<Any> =
        Collections.newSetFromMap(WeakHashMap())

    /** Activity classes known to belong to the app, starting with the host's. */
    private val appClasses: MutableSet<KClass<*>> = mutableSetOf(host::class)

    /**
     * Classes of activities from [createdSinceShow] that were destroyed by a configuration change;
     * their next instance is recorded in [createdSinceShow] again by [onCreated].
     */
    private val partnerRecreations: MutableSet<KClass<*>> = mutableSetOf()

    /** Called from [onResumed]: reports leaving the foreground, unless already left or [resumed] shares the screen. */
    private fun left(resumed: Any): AdActivityTransition {
        // LEFT_FOREGROUND is reported once per absence. Further resumes elsewhere give NONE until
        // a return.
        if (!inForeground) return AdActivityTransition.NONE
        if (inMultiWindow(resumed)) {
            // Picture-in-picture/split-screen: both activities render simultaneously.
            return AdActivityTransition.NONE
        }
        inForeground = false
        return AdActivityTransition.LEFT_FOREGROUND
    }

    /** Called from [onResumed]: reports the return to the foreground, unless already there. */
    private fun returned(): AdActivityTransition {
        // Example: rotation keeps inForeground true, so the recreated ad activity resuming yields
        // NONE rather than a spurious return.
        if (inForeground) return AdActivityTransition.NONE
        inForeground = true
        return AdActivityTransition.RETURNED_TO_FOREGROUND
    }

    /** Records activities created outside the app and follows a recreated ad activity. */
    fun onCreated(created: Any) {
        // Nothing tracked yet: no ad activity, not gone and not awaiting its recreation.
        val notTracking = adActivity == null && !adGone && !awaitingRecreation
        // Removed unconditionally, so a pending partner recreation is consumed by the first
        // instance of its class, whether or not that instance gets recorded.
        val partnerActivityInCreatedState = partnerRecreations.remove(created::class)
        // The host and known app classes never count. Others count only before tracking starts,
        // while the ad is visible, or as a partner recreation. One created while the ad is away is
        // not a return.
        if (created !== host && !appClasses.contains(created::class) && (partnerActivityInCreatedState || notTracking || inForeground)) {
            createdSinceShow.add(created)
        }
        // A configuration change recreated the ad activity: follow the new instance.
        if (awaitingRecreation && created !== host && created::class == adActivityClass) {
            adActivity = created
            awaitingRecreation = false
        }
    }

    /** Forgets destroyed activities, learns app activity classes and notices the ad activity going away. */
    fun onDestroyed(destroyed: Any, isChangingConfigurations: Boolean, isFinishing: Boolean = false) {
        val wasCreatedSinceShow = createdSinceShow.remove(destroyed)
        // A tracked activity destroyed by a configuration change keeps its class, so its next
        // instance is tracked again.
        val partnerRecreating = wasCreatedSinceShow && isChangingConfigurations
        if (partnerRecreating) {
            partnerRecreations.add(destroyed::class)
        }
        // Any other activity destroyed without finishing is taken to belong to the app.
        if (!wasCreatedSinceShow && destroyed !== adActivity && !isFinishing) {
            appClasses.add(destroyed::class)
        }
        if (destroyed !== adActivity) return
        adActivity = null
        if (isChangingConfigurations) {
            // The ad activity is being recreated (configuration change): the anchor is only
            // momentarily gone, so a new instance of the same activity is expected.
            awaitingRecreation = true
        } else {
            // The ad activity object is gone and not being recreated: nothing left to track.
            awaitingRecreation = false
            // Never reset. From here, onResumed decides only by createdSinceShow.
            adGone = true
        }
    }

    /** Decides whether a resumed activity means the ad left the foreground or returned to it. */
    fun onResumed(resumed: Any): AdActivityTransition {
        // A full-screen ad may rotate: its Activity is destroyed (onDestroyed sets `adActivity`
        // null) and is relaunched as a new instance of the same class. Follow that instance so the
        // rotation isn't mistaken for a leave.
        if (awaitingRecreation) {
            // Matched by class because the recreated instance is a new object. The host is
            // excluded even if it shares the class.
            return if (resumed !== host && resumed::class == adActivityClass) {
                adActivity = resumed
                awaitingRecreation = false
                returned()
            } else if (createdSinceShow.contains(resumed)) {
                returned()
            } else {
                // Anything else means the screen moved on without the recreated ad activity:
                // the user did leave. Stop waiting.
                left(resumed)
            }
        }

        val knownAdActivity = adActivity

        if (knownAdActivity == null) {
            if(adGone) {
                // The ad activity is gone: only activities created since the show count as a return.
                return if(createdSinceShow.contains(resumed)) returned() else left(resumed)
            }

            // The ad activity instance is unknown until the first activity created since the show
            // gets resumed; that one is taken as the ad activity.
            if (resumed !== host && createdSinceShow.contains(resumed)) {
                adActivity = resumed
                adActivityClass = resumed::class
                // Identification sets inForeground directly and returns NONE, so the ad's first
                // resume is not reported as a return.
                inForeground = true
            }
            return AdActivityTransition.NONE
        }

        return if (resumed === knownAdActivity || createdSinceShow.contains(resumed)) {
            returned()
        } else {
            if(resumed !== host) {
                // An untracked activity resuming over the ad is learned as an app class, so
                // onCreated never records its later instances.
                appClasses.add(resumed::class)
            }
            left(resumed)
        }
    }
}
