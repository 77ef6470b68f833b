package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring

/**
 * Stop callback registered by `InitializationService.registerInitRemoteLog`: runs
 * [RemoteLogWiring.stop] on the [RemoteLogWiring] fixed at construction.
 */
internal class RegisterInitRemoteLogStop(
    private val target: RemoteLogWiring,
) : () -> Unit {
    /**
     * Holds no state of its own, so every invocation forwards to stop on the same wiring.
     */
    override fun invoke() = target.stop()
}
