package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigSnapshot

/**
 * Used by `InitializationService.wireConfigRewires`: persists each applied snapshot through
 * [ConfigService.persistApplied] on the [ConfigService] fixed at construction.
 */
internal class WireConfigRewiresPersist(
    private val target: ConfigService,
) : (ConfigSnapshot) -> Unit {
    /**
     * Called once per applied snapshot; the snapshot reference goes straight to persistApplied,
     * nothing filtered or transformed here.
     */
    override fun invoke(snapshot: ConfigSnapshot) = target.persistApplied(snapshot)
}
