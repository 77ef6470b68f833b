package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle

/**
 * Filters replayed `ON_START` events so only genuine foreground transitions count as triggers.
 *
 * [androidx.lifecycle.LifecycleRegistry] replays already-past lifecycle events to a newly added
 * observer synchronously inside `addObserver`. Bracketing the registration with [registering]
 * makes [isTrigger] ignore the `ON_START` events delivered while it runs.
 */
internal class ForegroundFilter {

    private var replaying = false

    fun isTrigger(event: Lifecycle.Event): Boolean = event == Lifecycle.Event.ON_START && !replaying

    /**
     * The finally block resets the flag even if register throws, so later ON_START events still
     * count as triggers.
     */
    fun registering(register: () -> Unit) {
        replaying = true
        try {
            register()
        } finally {
            replaying = false
        }
    }
}
