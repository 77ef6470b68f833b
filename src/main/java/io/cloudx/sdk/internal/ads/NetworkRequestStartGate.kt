package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/**
 * Lets an adapter put its network request on the wire once ([tryStart]) while its load is still
 * wanted; after [close] a start is refused and [deniedStart] completes with the reason.
 */
internal class NetworkRequestStartGate {
    private var started = false
    private var closed = false
    private val denied = CompletableDeferred<CloudXError>()

    val didStart: Boolean @Synchronized get() = started

    @Synchronized
    fun tryStart(): Boolean {
        if (closed) {
            denied.complete(CloudXErrorCode.LOAD_FAILED.toCloudXError("Network request refused: the load is no longer wanted"))
            return false
        }
        started = true
        return true
    }

    val deniedStart: Deferred<CloudXError> get() = denied

    @Synchronized
    fun close() {
        closed = true
    }
}

/** Closes the gate when [job] is cancelled; the handle is disposed when the load ends. */
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job): DisposableHandle =
    job.invokeOnCompletion { cause -> if (cause != null) close() }
