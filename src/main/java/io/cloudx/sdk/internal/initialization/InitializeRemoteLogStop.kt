package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring

/**
 * Stop callback created in `InitializationService.initialize`: runs
 * [RemoteLogWiring.stop] on the captured wiring.
 */
internal class InitializeRemoteLogStop(
    private val target: RemoteLogWiring
) : () -> Unit {
    /**
     * Block body, so whatever stop returns is discarded and the callback yields Unit.
     */
    override fun invoke() {
        target.stop()
    }
}
