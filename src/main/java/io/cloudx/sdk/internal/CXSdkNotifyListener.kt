package io.cloudx.sdk.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the listener callback on the main dispatcher
internal suspend fun notifyListener(block: () -> Unit) {
    // Suspends the caller until the block finishes on the main thread; exceptions from the block
    // propagate to the caller.
    withContext(Dispatchers.Main) {
        block()
    }
}
