/*
 * Exercises mediated loading in two ways. Public-API tests create ads for ad units configured by
 * the test backend, then check the winning mediator, the event log and the telemetry. The private
 * load helper builds an OrchestratorAdLoader by hand for "interstitial-mediated", using a load
 * plan made from the groups it is given. It runs the loader on an IO thread while the test thread
 * pumps the main looper. Every wrapper the loader creates is recorded in created, so tests can
 * check that timed-out or losing ads were released.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.createSessionCXAdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenEvents
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** Load plans after `CloudX.initialize` against the backend stand-in and its stand-in mediation plug-in. */
@RunWith(RobolectricTestRunner::class)
class MediationTest {

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private lateinit var activity: Activity
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun initialize() {
        // setup() moves the activity through create, start and resume, so it can host the dialogs
        // that shown ads open.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session.initialize(activity)
    }

    /**
     * Starts one load and runs the main looper until there is either a loaded ad or a "loadFailed"
     * entry, so a failure ends the wait early instead of running to awaitMain's ten-second limit;
     * on failure it throws with the listener's formatted error message.
     */
    private fun CloudXFullscreenAd<*>.loadOne(events: FullscreenEvents): CloudXAd {
        load()
        awaitMain { events.loaded.isNotEmpty() || "loadFailed" in events.log }
        return events.loaded.lastOrNull() ?: throw AssertionError("load failed: ${events.error?.formattedMessage}")
    }

    /** The interstitial ad unit's orchestration of [plan]; every mediator wrapper it creates is kept in [created]. */
    private val created = CopyOnWriteArrayList<InterstitialWrapper>()

    private fun load(vararg groups: List<Config.LoadGroupMediator>): CXResult<LoadedAd<InterstitialWrapper>> {
        // Needs an initialized SDK with a session; any null here throws NullPointerException and
        // fails the test.
        val sdk = CXSdk.instanceOrNull!!.sdkContext!!
        val services = sdk.sessionServices!!
        val adUnit = sdk.configService.store.current.config.adUnits.getValue("interstitial-mediated")
        // The bid callback throws, so a plan that reaches the CloudX bid path fails the test; the
        // plans built here hold only mediator attempts.
        val cxLoader = createSessionCXAdLoader<InterstitialWrapper>(sdk, adUnit, AdType.Interstitial, { emptyMap() }, { false }) { _, _ ->
            throw AssertionError("no CloudX bid expected")
        }
        // Each vararg list becomes one Config.LoadGroup in the same order, so load(a, b) tries
        // group a before group b, and load() gives a plan with no groups.
        val loader = OrchestratorAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = AdType.Interstitial,
            loadPlan = Config.LoadPlan(groups.map(Config::LoadGroup), null),
            cxAdLoader = cxLoader,
            createMediatorWrapper = { attempt, tracker ->
                MediatorFullscreenWrapperFactory.interstitial.create(activity, services.mediatorFactories, adUnit.id, attempt, tracker)
                    .also { (it as? CXResult.Success)?.let { success -> created += success.value } }
            },
            createMediatorAdLifecycleTracker = { context, payload, outcome ->
                MediatorAdLifecycleTracker(
                    context, AdType.Interstitial, services.sessionMetricsTracker, sdk.eventTelemetryTracker,
                    sdk.metricsTelemetryTracker, null, payload, outcome,
                )
            },
            eventTelemetryTracker = sdk.eventTelemetryTracker,
            loadSnapshotProvider = { AuctionLoadSnapshot.from(sdk.configService.store, adUnit.id, AdType.Interstitial) },
        )
        // The load runs on Dispatchers.IO because awaitMain keeps the test thread busy running the
        // main looper, which the load's main-thread work needs; getCompleted then returns the
        // result or rethrows the load's exception.
        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.IO) { loader.load(0, null) }
        awaitMain { result.isCompleted }
        return result.getCompleted()
    }

    /**
     * Builds one attempt with a 3000 ms timeout by default and puts the extras into a Bundle,
     * Booleans as booleans and every other value as a double, so "cpm" to 4 is stored as 4.0 and a
     * value that is neither throws ClassCastException.
     */
    private fun attempt(name: String, timeoutMs: Long? = 3000, vararg extras: Pair<String, Any>) = Config.LoadGroupMediator(
        name, name, Bundle().apply { extras.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putDouble(key, (value as Number).toDouble()) } },
        timeoutMs, "payload-$name",
    )

    /**
     * Casts to Failure, so using it on a successful result throws ClassCastException and fails the
     * test.
     */
    private val CXResult<LoadedAd<InterstitialWrapper>>.error get() = (this as CXResult.Failure).error

    @Test
    fun aLoadPlansFirstGroupWithAWinnerWinsAndItsInterstitialShowsAndHides() {
        val events = FullscreenEvents()
        val ad = CloudX.createInterstitialAd(activity, "interstitial-mediated").apply { listener = events }
        val loaded = ad.loadOne(events)
        // This unit's plan comes from the backend config; the message records that group order,
        // not bid size, decides the winner here.
        assertEquals("the first group's mediator, though the second bids more", "applovin", loaded.mediatorName)
        assertEquals(0.004, loaded.revenue, 1e-9)

        ad.show(activity, "level-end")
        awaitMain { "displayed" in events.log }
        // Dismissing the ad's dialog closes the interstitial, which must lead to the "hidden"
        // event.
        ShadowDialog.getLatestDialog().dismiss()
        awaitMain { "hidden" in events.log }
        assertEquals(listOf("loaded", "displayed", "hidden"), events.log)
        // Once hidden, the ad no longer counts as ready.
        assertFalse(ad.isAdReady())
    }

    @Test
    fun postBidAboveTheFloorReplacesTheStandardWinnerAndAFailedOneKeepsIt() {
        val appOpen = FullscreenEvents()
        CloudX.createAppOpenAd(activity, "app-open-mediated").apply { listener = appOpen }.loadOne(appOpen)
        assertEquals("applovin", appOpen.loaded.single().mediatorName)

        // "cloudx" runs the auction; the Post Bid's 1.0 CPM does not beat its bid, so the auction's ad stays.
        val rewarded = FullscreenEvents()
        // Counting auction requests before the load lets the later check prove that this load
        // itself sent at least one.
        val auctionsBefore = backend.requestsTo("/auction").size
        CloudX.createRewardedAd(activity, "rewarded-mediated").apply { listener = rewarded }.loadOne(rewarded)
        assertEquals("GoogleWaterfall", rewarded.loaded.single().networkName)
        assertEquals("cloudx", rewarded.loaded.single().mediatorName)
        assertTrue(backend.requestsTo("/auction").size > auctionsBefore)
        // Flushing sends the queued metrics now; the wait then scans every telemetry body's
        // metrics for a mediator_attempt by cloudx with no errorCode, that is, an attempt recorded
        // without failure.
        CXSdk.instanceOrNull!!.sdkContext!!.metricsTelemetryTracker.flushInBackground()
        awaitMain {
            backend.requestsTo("/telemetry").flatMap { JSONObject(it.body).getJSONArray("metrics").let { all -> List(all.length(), all::getJSONObject) } }
                .any { it.optString("event") == "mediator_attempt" && it.optString("mediatorName") == "cloudx" && !it.has("errorCode") }
        }
    }

    @Test
    fun plansWithoutGroupsOrWithAnEmptyGroupAreInvalid() {
        // A plan with no groups and a plan whose only group is empty are both rejected with the
        // same code.
        assertEquals(CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION, load().error.code)
        assertEquals(CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION, load(emptyList()).error.code)
    }

    @Test
    fun anAttemptPastItsTimeoutFailsAndItsLateAdIsReleased() {
        // The attempt times out after 100 ms while its mediator is told to answer after 60000 ms,
        // so the load fails with a timeout; single() also checks that exactly one wrapper was
        // created.
        val result = load(listOf(attempt("applovin", 100, "cpm" to 4, "delayMs" to 60_000)))
        assertEquals(CloudXErrorCode.MEDIATOR_TIMEOUT, result.error.code)
        assertFalse("released", created.single().isLatchedReady)
    }

    @Test
    fun twoFillsGoToTheSelectorAndTheLoserIsReleased() {
        // One group holds two attempts that both fill, at CPM 4 and 6; the selector picks the 6,
        // the 4's wrapper must be released, and the winner must stay ready.
        val result = load(listOf(attempt("applovin", extras = arrayOf("cpm" to 4)), attempt("levelplay", extras = arrayOf("cpm" to 6))))
        val winner = (result as CXResult.Success).value
        assertEquals("levelplay", winner.ad.mediatorName)
        // Identity comparison picks the one wrapper that is not the winner's.
        assertFalse("the loser is released", created.first { it !== winner.wrapper }.isLatchedReady)
        assertTrue(winner.wrapper.isLatchedReady)
    }

    @Test
    fun anUnknownMediatorFailsItsAttemptAndTheNextGroupFills() {
        // Alone, an unknown mediator fails the whole load as invalid configuration; with a second
        // group after it, the failure ends only its own group and the next group fills.
        assertEquals(CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION, load(listOf(attempt("unknownmediator"))).error.code)
        val result = load(listOf(attempt("unknownmediator")), listOf(attempt("applovin", extras = arrayOf("cpm" to 2))))
        assertEquals("applovin", (result as CXResult.Success).value.ad.mediatorName)
    }
}
