/*
 * Checks what init starts after the config by running the real initialize against the session's
 * backend in @Before. It covers Google waterfall adapter readiness, metadata and prefetching, an
 * adapter missing from the class path, publisher revenue, the nefta and remote log posts, and the
 * arbiter answer. The adapter module's PreloaderHolder and WorkerHolder are process-wide, so they
 * are cleared before each initialize.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.adapter.googlewaterfall.PreloaderHolder
import io.cloudx.adapter.googlewaterfall.WorkerHolder
import io.cloudx.backend.CloudXBackendStub
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What init starts after the config, run through `CloudX.initialize` against the backend stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class SessionServicesTest {

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun initialize() {
        // Cleared so that only a worker set by this test's initialize satisfies the later check.
        WorkerHolder.set(null)
        // Shut down, not only dropped: the preloaders it started would keep their ad unit ids for good.
        PreloaderHolder.get()?.shutdown()
        PreloaderHolder.set(null)
        session.initialize(context)
    }

    /**
     * The session services of the running SDK; the !! assumes that initialize created the context
     * and its services.
     */
    private val services get() = CXSdk.instance.sdkContext!!.sessionServices!!

    @Test
    fun googleWaterfallAdapterIsFoundInitializedAndMarkedReady() {
        awaitMain { services.adapterReadiness.isReady(AdNetwork.GoogleWaterfall) }
        // The adapter version comes from the metadata the resolver found for the Google waterfall
        // adapter.
        assertEquals("25.4.0.0", AdapterMetadataResolver.instance.metadataFor(AdNetwork.GoogleWaterfall)!!.adapterVersion)
        // MobileAds init completed and the provisioned placements are being prefetched.
        awaitMain { PreloaderHolder.get() != null && WorkerHolder.get() != null }
    }

    @Test
    fun adapterMissingFromTheClassPathIsReportedAbsent() {
        val registry = AdapterReadinessRegistry()
        // The AppLovin waterfall adapter is not on the test class path, so nothing starts and its
        // status stays NotStarted.
        val started = startAdapters(context, mapOf(AdNetwork.AppLovinWaterfall to Config.Bidder(Bundle())), registry)

        assertTrue(started.isEmpty())
        assertSame(AdapterInitStatus.NotStarted, registry.statusOf(AdNetwork.AppLovinWaterfall))

        // A config whose only bidder has no adapter ends init.
        CXDebugConfig.deinitialize()
        val bidder = JSONObject().put("networkName", "AppLovinWaterfall").put("initData", JSONObject())
        val config = JSONObject().put("auctionEndpointUrl", "${backend.baseUrl}/auction").put("bidders", JSONArray().put(bidder))
            .put("adUnits", JSONArray().put(JSONObject().put("id", "banner").put("name", "Banner").put("format", "banner")))
        // The next /init answer is this config, so the fresh initialize below receives it, and its
        // listener keeps the failure.
        backend.enqueueAnswer("/init", CloudXBackendStub.Answer(200, body = config.toString()))
        var failure: CloudXError? = null
        CloudX.initialize(context, CloudXInitializationConfiguration.builder("cloudx-test-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) = Unit
            override fun onInitializationFailed(error: CloudXError) { failure = error }
        })
        // The listener is called asynchronously, so the test waits for the failure before reading
        // its code.
        awaitMain { failure != null }
        assertSame(CloudXErrorCode.NO_ADAPTERS_FOUND, failure!!.code)
    }

    @Test
    fun publisherReportedRevenueReachesTheRevenueEndpoint() {
        CloudX.reportRevenue(
            CloudXRevenueData.builder(CloudXRevenuePlatform.CUSTOM, 0.0042, "BANNER").adUnitId("banner").currencyCode("USD").build(),
        )

        // awaitRequests waits for the post, and single() requires exactly one revenue request.
        val posted = JSONObject(backend.awaitRequests("/revenue").single().body)
        assertEquals("PublisherReported", posted.getString("platform"))
        assertEquals("CUSTOM", posted.getString("revenuePlatform"))
        // Compared with a 1e-9 tolerance because the value travels as a JSON double.
        assertEquals(0.0042, posted.getDouble("revenue"), 1e-9)
        assertEquals("banner", posted.getString("adUnitId"))
    }

    @Test
    fun neftaAndRemoteLogReachTheirEndpoints() {
        // The nefta request sent by initialize carries the app package name as bundle.
        assertEquals(context.packageName, JSONObject(backend.awaitRequests("/nefta").single().body).getString("bundle"))

        CXLogger.w("SessionServicesTest", "reaches the remote log")
        CXDebugConfig.deinitialize()
        // The batch may hold other entries, so the logs array is searched for the message instead
        // of reading one fixed entry.
        val logs = JSONObject(backend.awaitRequests("/remotelog").single().body).getJSONArray("logs")
        assertTrue((0 until logs.length()).any { logs.getJSONObject(it).getString("message") == "reaches the remote log" })
    }

    @Test
    fun arbiterEndpointNamesTheWinnerOfTheRace() {
        val pubmatic = CloudXArbiterBid.pubmatic(2.0)
        val levelPlay = CloudXArbiterBid.levelPlay("ironsource", 0.003, "exact")
        var winner: CloudXArbiterBid? = null
        // The server's pick wins even over the bid that would win locally.
        backend.enqueueAnswer("/arbiter", CloudXBackendStub.Answer(200, body = JSONObject().put("winnerId", pubmatic.id).toString()))

        CloudX.runArbiter("banner", listOf(pubmatic, levelPlay)) { winner = it }
        awaitMain { winner != null }

        assertSame(pubmatic, winner)
        // Both bids are sent to the server in the request body.
        assertEquals(2, JSONObject(backend.requestsTo("/arbiter").single().body).getJSONArray("bids").length())
    }
}
