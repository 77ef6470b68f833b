package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext

/* How the mediator wrappers call a mediation plug-in: on the thread it asks for, its throws turned into failures. */

private suspend fun <R> onThread(requirement: CloudXAdapterThreadRequirement, block: () -> R): R =
    if (requirement == CloudXAdapterThreadRequirement.MAIN) withContext(ThreadUtils.mainDispatcher) { block() } else block()

/** Starts a load with [startLoad] and waits for the first of its success or failure callbacks. */
internal suspend fun runMediatorLoad(
    destroyed: () -> Boolean,
    loadThreadRequirement: () -> CloudXAdapterThreadRequirement,
    startLoad: (onSuccess: (CloudXAd) -> Unit, onFailure: (CloudXError) -> Unit) -> Unit,
): CXResult<CloudXAd> {
    if (destroyed()) return CloudXErrorCode.LOAD_FAILED.toFailure("The mediator is destroyed")
    val result = CompletableDeferred<CXResult<CloudXAd>>()
    onThread(loadThreadRequirement()) {
        try {
            startLoad({ result.complete(it.toSuccess()) }, { result.complete(it.toFailure()) })
        } catch (e: Exception) {
            result.complete(e.toCloudXError().toFailure())
        }
    }
    return result.await()
}

/** Starts a show with [startShow]; the show's own outcome comes through the mediator's listener. */
internal suspend fun runMediatorShow(
    destroyed: () -> Boolean,
    showThreadRequirement: () -> CloudXAdapterThreadRequirement,
    startShow: () -> Unit,
): CXResult<Unit> {
    if (destroyed()) return CloudXErrorCode.ADAPTER_AD_NOT_READY.toFailure("The mediator is destroyed")
    return onThread(showThreadRequirement()) {
        try {
            startShow().toSuccess()
        } catch (e: Exception) {
            CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toFailure(e.message, e)
        }
    }
}

/** Clears the listener and destroys the mediator on the first call only; a throwing destroy is logged. */
internal fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroyMediator: () -> Unit,
) {
    if (destroyed.getAndSet(true)) return
    clearListener()
    try {
        destroyMediator()
    } catch (e: Exception) {
        logger.e("Mediator destroy failed", e)
    }
}

/** The mediator's readiness; false once destroyed or when asking it throws. */
internal fun readMediatorReadiness(
    logger: CloudXLogger,
    destroyed: () -> Boolean,
    isAdReady: () -> Boolean,
): Boolean = !destroyed() && try {
    isAdReady()
} catch (e: Exception) {
    logger.e("Mediator readiness check failed", e)
    false
}
