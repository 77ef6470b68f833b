package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.initialization.InitializationState

/**
 * Probe state: returns false while initialization is still in progress.
 */
internal object NotInitializingCheck : suspend (InitializationState) -> Boolean {
    override suspend fun invoke(state: InitializationState): Boolean {
        // True for every state other than Initializing, so callers waiting on this stop once
        // initialization leaves that state.
        return state !is InitializationState.Initializing
    }

}
