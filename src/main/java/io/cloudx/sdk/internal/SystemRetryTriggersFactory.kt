package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.initialization.SystemRetryTriggers

/**
 * Creates [SystemRetryTriggers] for a context, using its default callbacks.
 */
internal object SystemRetryTriggersFactory : (Context) -> SystemRetryTriggers {
    /**
     * Each call builds a new SystemRetryTriggers; no instance is cached or shared.
     */
    override fun invoke(ctx: Context): SystemRetryTriggers {
        return SystemRetryTriggers(ctx)
    }
}
