package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.privacy.PrivacyForwarder

/**
 * Stop callback created in `InitializationService.initialize`: runs
 * [PrivacyForwarder.stopListening] on the forwarder fixed at construction.
 */
internal class StopPrivacyListening(
    private val target: PrivacyForwarder,
) : () -> Unit {
    /**
     * Calls stopListening, not a general stop, on the fixed forwarder.
     */
    override fun invoke() = target.stopListening()
}
