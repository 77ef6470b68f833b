/*
 * Runs CXAdLoader with the real AuctionCoordinator and bid API against CloudXBackendStub, but with
 * TestWrapper adapters that succeed or fail on demand. One test checks that a failed adapter falls
 * through to the next-ranked bid and is destroyed, and that the next auction request reports each
 * bid's result. The other checks that a winner saved through CachedBidReuse is replayed once by a
 * later loader, and not after its TTL. Every loader serves the "native-full" unit of the config in
 * the test resources.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.backend.CloudXBackendStub
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.cachedbid.AutoTimeProvider
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuse
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.parseConfig
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CXAdLoader through the real auction against the backend stand-in, with test wrappers for the adapters. */
@RunWith(RobolectricTestRunner::class)
class CXAdLoaderTest {

    /** An adapter that fails to load when told to. */
    private class TestWrapper(val bid: Bid, private val ad: CloudXAd, private val fails: Boolean) : AdWrapper {
        /**
         * Set by destroy, so tests can see that the loader released the adapter.
         */
        var destroyed = false

        /**
         * Returns at once: an ADAPTER_NO_FILL failure when built to fail, otherwise the given ad.
         */
        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> =
            if (fails) CloudXErrorCode.ADAPTER_NO_FILL.toFailure() else ad.toSuccess()

        override fun destroy() {
            destroyed = true
        }
    }

    private lateinit var backend: CloudXBackendStub
    /**
     * Holds the wrappers of all loads in a test, in creation order, so first() is the first bid
     * tried.
     */
    private val wrappers = mutableListOf<TestWrapper>()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // A fresh backend per test keeps request counts starting at zero.
        backend = CloudXBackendStub.start()
    }

    @After
    fun stopBackend() = backend.stop()

    /** The loader of the stand-in's "native-full" unit; the adapter of a bid ranked [failingRank] fails. */
    private fun loader(failingRank: Int? = null, cachedBidReuse: CachedBidReuse? = null): CXAdLoader<TestWrapper> {
        // Reads the backend config shipped with the test resources.
        val data = JSONObject(javaClass.classLoader!!.getResource("cloudx-backend/config.json")!!.readText())
        // Replacing "{base}" sends every endpoint to this run's backend. The cast fails the test
        // if parsing fails.
        val config = (parseConfig(data.getJSONObject("config").toString().replace("{base}", backend.baseUrl)) as CXResult.Success).value
        val store = ConfigStore(config)
        val adUnit = config.adUnits.getValue("native-full")
        val metrics = MetricsTelemetryTracker(null, KEY)
        val events = EventTelemetryTracker(metrics)
        // The coordinator uses the real bid API built from this config, with empty publisher
        // extras and no token refiller.
        val coordinator = AuctionCoordinator(
            appKey = KEY,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = AdType.Native,
            bidSignalsProvider = BidSignalsProvider(context),
            pubBidRequestExtras = { emptyMap() },
            bidApi = createBidApi(context, store, adUnit, events, AuctionConfigSignalSink.none),
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
            bidTokenRefiller = null,
            auctionLoadSnapshotProvider = { AuctionLoadSnapshot.from(store, adUnit.id, AdType.Native) },
        )
        // The loader sees every adapter as ready, initialized and available, with optimistic
        // loading off and no fallback timeout. Each bid gets a TestWrapper, kept in wrappers, that
        // fails when its rank equals failingRank.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = coordinator,
            adapterTimeout = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
            adType = AdType.Native,
            sessionMetricsTracker = SessionMetricsTracker(),
            adapterFactoryObtainer = { bidContext ->
                val ad = bidContext.toCloudXAd(CloudXAdFormat.NATIVE, null)
                LoadedAd(TestWrapper(bidContext.bid, ad, bidContext.bid.rank == failingRank).also(wrappers::add), ad)
            },
            optimisticLoadingEnabledProvider = { false },
            networkConfigRevisionProvider = { null },
            currentAdapterReady = { true },
            currentAdapterInitFailed = { false },
            hasAdapterFor = { true },
            waterfallStartCoordinator = null,
            awaitAdapterInitConcluded = { AdapterInitOutcome(0, false) },
            adLoadFallbackTimeoutMillis = null,
            cachedBidReuse = cachedBidReuse,
        )
    }

    /**
     * Loads on the calling thread. A failed load makes the cast throw, which fails the test.
     */
    private fun CXAdLoader<TestWrapper>.loadNow(): LoadedAd<TestWrapper> =
        (runBlocking { load(0L, null) } as CXResult.Success).value

    @Test
    fun waterfallMovesToTheNextBidWhenTheFirstAdapterFailsAndTheNextRequestReportsTheOutcomes() {
        val loader = loader(failingRank = 1)

        val loaded = loader.loadNow()
        // The rank-1 adapter failed, so rank 2 wins, and the ad's revenue equals that bid's price.
        assertEquals(2, loaded.wrapper.bid.rank)
        assertEquals(loaded.wrapper.bid.price, loaded.ad.revenue, 1e-9)
        // first() is the rank-1 wrapper that failed.
        assertTrue("the failed adapter is released", wrappers.first().destroyed)
        assertEquals("CloudX", loaded.telemetry!!.auction.networkName)

        loader.loadNow()
        // The second auction request, at index 1, carries the first auction's outcomes in
        // ext.prevAuction: ERROR for rank 1, then WIN for rank 2.
        val previous = JSONObject(backend.requestsTo("/auction")[1].body).getJSONObject("ext").getJSONObject("prevAuction")
        val outcomes = previous.getJSONArray("bids").let { bids -> (0 until bids.length()).map { bids.getJSONObject(it).getString("result") } }
        assertEquals(listOf("ERROR", "WIN"), outcomes)
    }

    @Test
    fun savedWinnerIsReusedByTheNextSessionsLoadAndAnExpiredOneIsNot() {
        // The test can advance this clock. Each session() call builds a new CachedBidReuse on the
        // same context, with automatic time reported on.
        var wallNowMs = System.currentTimeMillis()
        val session = { CachedBidReuse(context, object : AutoTimeProvider { override fun isAutoTime() = true }, { true }, {}, { wallNowMs }) }
        val firstSession = loader(cachedBidReuse = session())
        firstSession.loadNow()
        // The winner's ad is still held in this session, so its bid is not offered to the next load.
        val won = firstSession.loadNow()
        assertEquals(AdOrigin.AUCTION, won.origin)

        // A new loader acts as the next session. It replays the saved bid without an auction, so
        // the count stays 2 and the bid id matches.
        val replayed = loader(cachedBidReuse = session()).loadNow()
        assertEquals(AdOrigin.CACHED_BID, replayed.origin)
        assertEquals(2, backend.requestsTo("/auction").size)
        assertEquals(won.wrapper.bid.id, replayed.wrapper.bid.id)

        // The replay used the saved bid up: the next session bids again, and saves its winner.
        assertEquals(AdOrigin.AUCTION, loader(cachedBidReuse = session()).loadNow().origin)
        // 601,000 ms is 601 s, one second past the TTL, so the winner saved by the previous
        // session is no longer replayed.
        wallNowMs += 601_000 // past the stand-in's 600 s TTL
        assertEquals(AdOrigin.AUCTION, loader(cachedBidReuse = session()).loadNow().origin)
        // Four auctions: two by the first session and one each by the third and fourth; the replay
        // sent none.
        assertEquals(4, backend.requestsTo("/auction").size)
    }

    private companion object {
        const val KEY = "cloudx-test-app-key"
    }
}
