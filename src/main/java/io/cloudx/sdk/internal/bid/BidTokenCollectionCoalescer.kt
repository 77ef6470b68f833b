package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

/** Collects one bid token from a network's adapter. */
internal fun interface BidTokenProvider {
    suspend fun collect(placementId: String, format: CloudXAdFormat, extras: Bundle?): CXResult<Bundle>
}

/**
 * Shares one in-flight bid-token collection among concurrent requests for the same network and
 * placement; the next request after it settles starts a fresh one. [cancel] ends the SDK session's
 * collections.
 */
internal class BidTokenCollectionCoalescer(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val inFlight = ConcurrentHashMap<Pair<AdNetwork, String>, Deferred<CXResult<Bundle>>>()

    suspend fun collectOne(
        network: AdNetwork,
        provider: BidTokenProvider,
        placementId: String,
        format: CloudXAdFormat,
        extras: Bundle?,
    ): CXResult<Bundle> {
        val key = network to placementId
        // Started outside computeIfAbsent: a collection that ends at once removes itself from the map.
        val deferred = inFlight.computeIfAbsent(key) {
            scope.async(start = CoroutineStart.LAZY) {
                try {
                    provider.collect(placementId, format, extras)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    CXResult.Failure(t.toCloudXError())
                }
            }
        }
        if (deferred.start()) deferred.invokeOnCompletion { inFlight.remove(key, deferred) }
        return deferred.await()
    }

    fun cancel() {
        scope.cancel()
        inFlight.clear()
    }
}
