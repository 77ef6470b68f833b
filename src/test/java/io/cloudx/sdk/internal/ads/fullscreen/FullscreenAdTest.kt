package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.StubFullScreenAd
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import io.cloudx.adapter.googlewaterfall.PreloaderHolder
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdExpirationListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import java.time.Duration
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

/** Records every callback in order. */
internal class FullscreenEvents : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener,
    CloudXAdRevenueListener, CloudXAdExpirationListener {
    /**
     * Revenue callbacks go to paid and not here, so the expected log sequences never contain them.
     */
    val log = mutableListOf<String>()
    val loaded = mutableListOf<CloudXAd>()
    val paid = mutableListOf<CloudXAd>()
    /**
     * Only the latest failure is kept, whether it came from a load or a display.
     */
    var error: CloudXError? = null
    var reward: CloudXReward? = null

    override fun onAdLoaded(ad: CloudXAd) {
        log += "loaded"
        loaded += ad
    }
    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
        log += "loadFailed"
        this.error = error
    }
    override fun onAdDisplayed(ad: CloudXAd) { log += "displayed" }
    override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) {
        log += "displayFailed"
        this.error = error
    }
    override fun onAdHidden(ad: CloudXAd) { log += "hidden" }
    override fun onAdClicked(ad: CloudXAd) { log += "clicked" }
    override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) {
        log += "rewarded"
        this.reward = reward
    }
    override fun onAdRevenuePaid(ad: CloudXAd) {
        paid += ad
    }
    override fun onAdExpired(ad: CloudXAd) { log += "expired" }
}


/** Interstitial, rewarded and app-open ads through the public API, after `CloudX.initialize` against the backend stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private lateinit var activity: Activity
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun initialize() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Captured so the readiness condition below only holds once a registry other than the one
        // already present exists.
        val previousRegistry = PreloaderHolder.get()
        // The Google adapter's preloaders of this session hold the full-screen ads once they have started.
        session.initialize(activity) { PreloaderHolder.get().let { it != null && it !== previousRegistry } }
        // Drains main-thread work queued during initialization before the test body runs.
        looper.idle()
    }

    /**
     * Counting before load lets a second load on the same ad wait for a new entry. The wait also
     * ends on loadFailed, and the error's formatted message is then thrown.
     */
    private fun <T : CloudXFullscreenAd<*>> T.loadOne(events: FullscreenEvents): CloudXAd {
        val before = events.loaded.size
        load()
        awaitMain { events.loaded.size > before || "loadFailed" in events.log }
        return events.loaded.lastOrNull() ?: throw AssertionError("load failed: ${events.error?.formattedMessage}")
    }

    /** Shows the ad over the activity, waits for its display and closes it with the stand-in's Close button. */
    private fun CloudXFullscreenAd<*>.showAndClose(events: FullscreenEvents) {
        // Each earlier show left one "displayed" and one "hidden", so waiting for more "displayed"
        // than this count finds the new display. On a second show the count is 1, and the wait is
        // for a second "displayed".
        val hidden = events.log.count { it == "hidden" }
        show(activity, "level-end")
        awaitMain { events.log.count { it == "displayed" } > hidden }
        // Runs pending main-thread work before the close button is looked up in the activity's
        // decor view.
        looper.idle()
        activity.window.decorView.findViewWithTag<View>(StubFullScreenAd.CLOSE_TAG).performClick()
        awaitMain { events.log.count { it == "hidden" } > hidden }
    }

    private fun auctions() = backend.requestsTo("/auction").size

    @Test
    fun interstitialLoadsShowsOverTheActivityAndIsHidden() {
        val events = FullscreenEvents()
        val ad = CloudX.createInterstitialAd(activity, "interstitial").apply {
            listener = events
            revenueListener = events
        }
        // Showing before any load fails through onAdDisplayFailed, which is why the logged
        // sequence starts with "displayFailed".
        ad.show(activity)
        assertEquals("show before load", CloudXErrorCode.ADAPTER_AD_NOT_READY, events.error?.code)

        val loaded = ad.loadOne(events)
        // bid_payload is the winning bid as a JSON string.
        val bid = JSONObject(loaded.adValues["bid_payload"] as String)
        assertEquals("GoogleWaterfall", loaded.networkName)
        // Revenue is the bid price divided by 1000, so a price of 2.5 gives 0.0025.
        assertEquals(bid.getDouble("price") / 1000, loaded.revenue, 1e-9)
        assertTrue(ad.isAdReady())

        ad.showAndClose(events)
        assertEquals(listOf("displayFailed", "loaded", "displayed", "hidden"), events.log)
        assertEquals("the paid event's revenue", "exact", events.paid.single().revenuePrecision)
        // This unit holds no second ad, so nothing is ready once the shown ad closes.
        assertFalse(ad.isAdReady())
    }

    @Test
    fun rewardedShowsAndRewardsTheUser() {
        val events = FullscreenEvents()
        val ad = CloudX.createRewardedAd(activity, "rewarded").apply { listener = events }
        ad.loadOne(events)
        ad.showAndClose(events)
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), events.log)
        assertEquals(CloudXReward("coins", 10), events.reward)
    }

    @Test
    fun appOpenLoadsAndShows() {
        val events = FullscreenEvents()
        val ad = CloudX.createAppOpenAd(activity, "app-open").apply { listener = events }
        assertEquals("GoogleWaterfall", ad.loadOne(events).networkName)
        ad.showAndClose(events)
        assertEquals(listOf("loaded", "displayed", "hidden"), events.log)
    }

    @Test
    fun anAdPastItsBidDeadlineIsReleasedAsExpiredAndNotShown() {
        val events = FullscreenEvents()
        val ad = CloudX.createInterstitialAd(activity, "interstitial").apply {
            listener = events
            expirationListener = events
        }
        ad.loadOne(events)
        // Advancing 11 minutes of main-looper time passes the bid deadline, so the ad reports
        // onAdExpired without ever being shown.
        looper.idleFor(Duration.ofMinutes(11))
        assertEquals(listOf("loaded", "expired"), events.log)
        assertFalse(ad.isAdReady())
        // After expiry the ad behaves as if never loaded.
        ad.show(activity)
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, events.error?.code)
    }

    @Test
    fun onlyAnAdUnitWhoseConfigEnablesTheCacheHoldsTheNextAdForTheNextShow() {
        val plain = FullscreenEvents()
        // The config for "interstitial" leaves the cache off, so the second load replaces the
        // first ad, and nothing is left after one show.
        val replaced = CloudX.createInterstitialAd(activity, "interstitial").apply { listener = plain }
        replaced.loadOne(plain)
        replaced.loadOne(plain)
        replaced.showAndClose(plain)
        assertFalse("a newer ad replaced the first", replaced.isAdReady())

        val events = FullscreenEvents()
        // The config for "interstitial-cached" turns the cache on, so the second loaded ad waits
        // for the next show.
        val cached = CloudX.createInterstitialAd(activity, "interstitial-cached").apply { listener = events }
        cached.loadOne(events)
        cached.loadOne(events)
        // Counted after both loads, so an unchanged count at the end proves the second show used
        // the cached ad without an auction.
        val auctions = auctions()
        cached.showAndClose(events)
        assertTrue(cached.isAdReady())
        cached.showAndClose(events)
        assertEquals("the second show takes the cached ad", auctions, auctions())
        assertEquals(listOf("loaded", "loaded", "displayed", "hidden", "displayed", "hidden"), events.log)
    }

    @Test
    fun aGooglePreloadIsKeptUnderItsOwnPreloadId() {
        // Uses the Google adapter's interstitial preloader facade directly, with no-op preload
        // callbacks.
        val facade = interstitialPreloaderFacade()
        val events = object : PreloadEvents {
            override fun onAdPreloaded(preloadId: String) {}
            override fun onAdFailedToPreload(preloadId: String, message: String) {}
            override fun onAdsExhausted(preloadId: String) {}
        }
        assertTrue(facade.start("level-end", PreloadConfig("ca-app-pub-1/2", PlacementType.AdMob, 1), events))
        awaitMain { facade.isAdAvailable("level-end") }
        // Once an ad is available under "level-end", both the latest response and a poll for that
        // id return something.
        assertTrue(facade.latestResponse("level-end") != null && facade.poll("level-end") != null)
        assertTrue(facade.destroy("level-end"))
    }
}
