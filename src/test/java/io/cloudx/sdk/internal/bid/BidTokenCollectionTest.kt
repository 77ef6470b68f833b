/*
 * Tests collectBidToken over a BidTokenWiringSeam. Concurrent requests through a
 * BidTokenCollectionCoalescer share one provider call, while a request after that call finishes
 * starts a new one. Collection fails as a result when nothing is wired or the provider throws.
 * Once the collector is cancelled, the call throws instead.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.initialization.BidTokenWiringSeam
import io.cloudx.sdk.internal.initialization.collectBidToken
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidTokenCollectionTest {

    @Test
    fun concurrentRequestsShareOneCollectionAndALaterRequestCollectsAgain() = runBlocking {
        val calls = AtomicInteger()
        // Holds the provider inside its first call, so all five requests arrive while one
        // collection is still in flight.
        val release = CompletableDeferred<Unit>()
        val seam = BidTokenWiringSeam().apply {
            providers = mapOf(AdNetwork.CloudX to BidTokenProvider { _, _, _ ->
                calls.incrementAndGet()
                release.await()
                // The token is named after the call count, so results shared from the first call
                // all read "t1".
                CXResult.Success(Bundle().apply { putString("token", "t${calls.get()}") })
            })
            collector = BidTokenCollectionCoalescer()
        }

        val requests = List(5) { async { collectBidToken(seam, AdNetwork.CloudX, CloudXAdFormat.BANNER, "banner") } }
        // runBlocking runs on one thread, so yielding lets the async bodies run until one of them
        // enters the provider.
        while (calls.get() == 0) yield()
        release.complete(Unit)
        val tokens = requests.awaitAll().map { (it as CXResult.Success).value.getString("token") }

        assertEquals(1, calls.get())
        assertEquals(List(5) { "t1" }, tokens)
        // release is already complete, so this request finishes immediately and raises the call
        // count to 2.
        collectBidToken(seam, AdNetwork.CloudX, CloudXAdFormat.BANNER, "banner")
        assertEquals(2, calls.get())
    }

    @Test
    fun collectionFailsUntilWiredAndAfterCancel() = runBlocking {
        val seam = BidTokenWiringSeam()
        val notWired = collectBidToken(seam, AdNetwork.CloudX, CloudXAdFormat.BANNER, "banner")
        // With no providers and no collector, the request fails as ADAPTER_NOT_INITIALIZED.
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, notWired.failureOrNull()!!.code)

        seam.providers = mapOf(AdNetwork.CloudX to BidTokenProvider { _, _, _ -> error("adapter threw") })
        seam.collector = BidTokenCollectionCoalescer()
        val thrown = collectBidToken(seam, AdNetwork.CloudX, CloudXAdFormat.BANNER, "banner")
        // A provider exception comes back as an INTERNAL_ERROR failure result, not as a thrown
        // exception.
        assertEquals(CloudXErrorCode.INTERNAL_ERROR, thrown.failureOrNull()!!.code)

        seam.collector!!.cancel()
        // After cancel, collectBidToken throws instead of returning a failure.
        assertTrue(runCatching { collectBidToken(seam, AdNetwork.CloudX, CloudXAdFormat.BANNER, "banner") }.isFailure)
    }
}
