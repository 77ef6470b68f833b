package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import kotlinx.coroutines.sync.withLock

internal suspend fun CXSdk.initializeOnce(
    claimedInit: Boolean,
    context: Context,
    config: CloudXInitializationConfiguration,
    listener: CloudXInitializationListener
) {
    if (!claimedInit) {
        // Another caller claimed initialization: wait for it or restart it
        awaitOrRestartInitialization(context.applicationContext, config, listener)
        return
    }
    // Serialize our init
    initMutex.withLock {
        // Both paths pass the application context, so initialization never holds an
        // Activity-scoped context.
        performInitialization(context.applicationContext, config, listener)
    }
}
