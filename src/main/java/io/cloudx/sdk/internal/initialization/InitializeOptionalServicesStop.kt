package io.cloudx.sdk.internal.initialization

/**
 * Stop callback created in `InitializationService.initialize`: runs [OptionalServices.stop] on the
 * [OptionalServices] fixed at construction.
 */
internal class InitializeOptionalServicesStop(
    private val target: OptionalServices,
) : () -> Unit {
    /**
     * Holds no state; every invocation forwards to the same OptionalServices instance.
     */
    override fun invoke() = target.stop()
}
