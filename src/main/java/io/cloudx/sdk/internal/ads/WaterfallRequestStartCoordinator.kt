package io.cloudx.sdk.internal.ads

/** Gates the start of waterfall requests for one SDK session: after [invalidate] none starts. */
internal class WaterfallRequestStartCoordinator {
    @Volatile
    var isValid: Boolean = true
        private set

    fun invalidate() {
        isValid = false
    }
}
