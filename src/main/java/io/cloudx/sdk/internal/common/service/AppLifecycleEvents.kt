package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

// Access to the process lifecycle. When the owner lifecycle is unavailable or
// not attached yet (INITIALIZED), the reads fall back to AppForeground.

/** The default source of the process lifecycle. */
val defaultOwnerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

/** The source of the process lifecycle used by this file; replaceable in tests. */
var ownerLifecycleProvider: () -> Lifecycle = defaultOwnerLifecycleProvider

/**
 * Whether the process is at least `STARTED`, from any thread.
 */
fun isProcessStarted(): Boolean {
    // runCatching: the lifecycle provider may throw.
    val ownerLifecycle = runCatching { ownerLifecycleProvider() }.getOrNull()
    // An INITIALIZED owner lifecycle has not attached, so its state is not used.
    return if (ownerLifecycle != null && ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
        ownerLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    } else {
        AppForeground.isStarted()
    }
}

/**
 * Process [androidx.lifecycle.Lifecycle.Event]s. From an attached owner
 * lifecycle they are collected on `Dispatchers.Main.immediate`; otherwise
 * [AppForeground.events] is returned.
 */
fun processLifecycleEvents(): Flow<Lifecycle.Event> {
    // runCatching: the lifecycle provider may throw (see isProcessStarted).
    val ownerLifecycle = runCatching { ownerLifecycleProvider() }.getOrNull()
    return if (ownerLifecycle != null && ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
        // The flow is cold. Each collector adds its own observer, which is removed when collection
        // ends. A new observer is first brought up to the current state, so collection starts with
        // those catch-up events.
        callbackFlow {
            // trySend does not suspend the lifecycle callback. An event that does not fit the
            // buffer is dropped.
            val observer = LifecycleEventObserver { _, event -> trySend(event) }
            ownerLifecycle.addObserver(observer)
            awaitClose { ownerLifecycle.removeObserver(observer) }
        }
            // The lifecycle observer is added and removed on the main thread.
            .buffer(Channel.BUFFERED)
            .flowOn(Dispatchers.Main.immediate)
    } else {
        AppForeground.events
    }
}
