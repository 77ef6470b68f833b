/*
 * Drives VAST interstitials and banners through the public API and checks the tracking requests
 * the test backend receives at /track/vast/<event>/<bid id>. The bid id is read from the loaded
 * ad's bid_payload JSON. Because the player page never runs, helpers call the WebView client's
 * onPageFinished and the JavaScript bridge's onEvent directly, then idle the main looper so posted
 * work lands before assertions. Timing tests move the main looper's clock with idleFor to reach
 * the visibility check, the page wait and the playback watchdog.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenEvents
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The VAST renderer through the public API against the backend stand-in. The WebView runs no page
 * here, so each test plays the page's part: the client's page-finished callback and the player's
 * bridge events.
 */
@RunWith(RobolectricTestRunner::class)
class VastRendererTest {

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private lateinit var activity: Activity
    /**
     * idle() runs the tasks that are due now; idleFor also advances the looper's clock, which the
     * impression and watchdog timers need.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun initialize() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        session.initialize(activity)
    }

    /**
     * Depth-first search that returns the view itself if it is a VastWebView, else the first match
     * among its children in index order, or null when the tree holds none.
     */
    private fun View.player(): VastWebView? = this as? VastWebView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).player() }
    }

    /** What the player page does once loaded, and as the video plays. */
    private fun VastWebView.pageFinished() = shadowOf(this).webViewClient.onPageFinished(this, VastWebView.BASE_URL)

    /**
     * Calls the bridge object registered under BRIDGE_NAME as the page script would, then runs the
     * main looper so any work the event posts is done before the caller checks anything.
     */
    private fun VastWebView.page(event: String) {
        (shadowOf(this).getJavascriptInterface(VastWebView.BRIDGE_NAME) as VastWebView.Bridge).onEvent(event)
        looper.idle()
    }

    /**
     * A single ACTION_DOWN at (10, 10); the click test shows that a "click" event opens the
     * click-through only after such a touch.
     */
    private fun VastWebView.touch() {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    }

    /**
     * Returns once the load has either loaded or failed, without checking which; callers assert
     * the outcome.
     */
    private fun loadInterstitial(adUnitId: String, events: FullscreenEvents): CloudXInterstitialAd =
        CloudX.createInterstitialAd(activity, adUnitId).apply {
            listener = events
            load()
            awaitMain { events.loaded.isNotEmpty() || "loadFailed" in events.log }
        }

    /**
     * Loads and shows "interstitial-vast", then returns the VastWebView found in the newest dialog
     * together with the bid id; pageLoads = false skips onPageFinished, so the page never counts
     * as loaded.
     */
    private fun showInterstitial(events: FullscreenEvents, pageLoads: Boolean = true): Pair<VastWebView, String> {
        val ad = loadInterstitial("interstitial-vast", events)
        // Tracking paths end with this id, so each test can match requests to its own bid.
        val bidId = JSONObject(events.loaded.single().adValues["bid_payload"] as String).getString("id")
        ad.show(activity, null, null)
        looper.idle()
        // Throws if the dialog holds no VastWebView, which fails the test.
        val player = ShadowDialog.getLatestDialog().window!!.decorView.player()!!
        if (pageLoads) player.pageFinished()
        looper.idle()
        return player to bidId
    }

    @Test
    fun interstitialPlaysGivesItsImpressionAndHides() {
        val events = FullscreenEvents()
        val (player, bidId) = showInterstitial(events)
        assertEquals("CloudX", events.loaded.single().networkName)
        // A "start" event must give exactly one impression request.
        player.page("start")
        assertEquals(1, backend.awaitRequests("/track/vast/impression/$bidId").size)
        player.page("midpoint")
        player.page("complete")
        player.page("close")
        assertEquals(1, backend.awaitRequests("/track/vast/close/$bidId").size)
        // The close event ends the ad as "hidden", with nothing else in the log.
        assertEquals(listOf("loaded", "displayed", "hidden"), events.log)
        assertEquals(1, backend.awaitRequests("/track/vast/midpoint/$bidId").size)
        assertTrue(backend.awaitRequests("/track/vast/complete/$bidId").isNotEmpty())
    }

    @Test
    fun onlyATouchedPlayerOpensItsClickThrough() {
        val events = FullscreenEvents()
        val (player, bidId) = showInterstitial(events)
        player.page("start")
        // This click comes before any touch on the player, so no activity may start.
        player.page("click")
        assertEquals("a tap the user did not make is no click", null, shadowOf(activity.application).nextStartedActivity)
        player.touch()
        player.page("click")
        // After the touch, the same event opens the unit's landing page and sends one click
        // tracking request.
        assertEquals("${backend.baseUrl}/landing/interstitial-vast", shadowOf(activity.application).nextStartedActivity.dataString)
        assertEquals(1, backend.awaitRequests("/track/vast/click/$bidId").size)
        assertEquals(listOf("loaded", "displayed", "clicked"), events.log)
    }

    @Test
    fun documentWithoutPlayableMediaFailsTheLoadWithItsCode() {
        val events = FullscreenEvents()
        // This unit's document has no playable media, so the load fails and "loadFailed" is the
        // only event.
        loadInterstitial("interstitial-vast-nomedia", events)
        assertEquals(listOf("loadFailed"), events.log)
        // The error request may arrive after the failure callback, so the test waits for it;
        // single() then checks it was sent once, with 403 as its last path segment.
        awaitMain { backend.requests.any { it.path.startsWith("/track/vast/error/") } }
        assertTrue(backend.requests.single { it.path.startsWith("/track/vast/error/") }.path.endsWith("/403"))
    }

    /**
     * Records loaded banners; a load failure throws AssertionError so the test fails on it.
     */
    private class BannerEvents : CloudXAdViewListener {
        val loaded = mutableListOf<CloudXAd>()
        override fun onAdLoaded(ad: CloudXAd) { loaded += ad }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = throw AssertionError(error.message)
        override fun onAdExpanded(ad: CloudXAd) = Unit
        override fun onAdCollapsed(ad: CloudXAd) = Unit
        override fun onAdClicked(ad: CloudXAd) = Unit
    }

    /**
     * Creates "banner-vast", sets its visibility, makes it the activity's content view and loads
     * it once. Returns the view, its player (page marked finished unless pageLoads is false) and
     * the bid id.
     */
    private fun loadBanner(visible: Boolean, pageLoads: Boolean = true): Triple<View, VastWebView, String> {
        val events = BannerEvents()
        val view = CloudX.createBanner(activity, "banner-vast").apply {
            setListener(events)
            (this as View).visibility = if (visible) View.VISIBLE else View.INVISIBLE
            activity.setContentView(this as View)
            loadOnce(true)
        } as View
        awaitMain { events.loaded.isNotEmpty() }
        val bidId = JSONObject(events.loaded.single().adValues["bid_payload"] as String).getString("id")
        return Triple(view, view.player()!!.apply { if (pageLoads) pageFinished() }, bidId)
    }

    @Test
    fun inlineBannerGivesItsImpressionOnlyOnceHalfVisible() {
        // Two seconds hidden give no impression; once the banner is visible, one second is enough
        // for exactly one.
        val (view, _, bidId) = loadBanner(visible = false)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, backend.requestsTo("/track/vast/impression/$bidId").size)
        view.visibility = View.VISIBLE
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, backend.awaitRequests("/track/vast/impression/$bidId").size)
    }

    @Test
    fun playbackWatchdogFailsAStalledBanner() {
        // The banner is visible from the start and "start" is its only player event. After 9.7 s
        // no error may exist yet, and one more second must produce error 405 for this bid.
        val (_, player, bidId) = loadBanner(visible = true)
        looper.idleFor(Duration.ofSeconds(1))
        player.page("start")
        looper.idleFor(Duration.ofMillis(9_700))
        assertEquals("progress re-arms the watchdog", 0, backend.requests.count { it.path.startsWith("/track/vast/error/") })
        looper.idleFor(Duration.ofSeconds(1))
        awaitMain { backend.requests.any { it.path == "/track/vast/error/$bidId/405" } }
    }

    @Test
    fun aFailedVideoCanBeClosedAndRequestsItsErrorUrlOnce() {
        // Waits up to one second for two matching requests and returns how many arrived, so a
        // duplicate error request would show as 2.
        fun errorRequests(bidId: String) = backend.awaitRequests("/track/vast/error/$bidId/405", count = 2, timeoutMs = 1_000).size
        // Full screen, the video fails after it started: back then closes it as its close button does.
        val failed = FullscreenEvents()
        val (player, _) = showInterstitial(failed)
        player.page("start")
        player.page("error")
        // Back after a playback error closes the ad just as the close button does, giving
        // "hidden".
        ShadowDialog.getLatestDialog().onBackPressed()
        looper.idle()
        assertEquals(listOf("loaded", "displayed", "hidden"), failed.log)
        // Full screen, the page never loads: its error URL is requested before the show guard gives up.
        val (_, fullscreenBid) = showInterstitial(FullscreenEvents(), pageLoads = false)
        // Eleven seconds outlast the show guard, and exactly one error request must be sent for
        // the page that never loaded.
        looper.idleFor(Duration.ofSeconds(11))
        assertEquals(1, errorRequests(fullscreenBid))
        // Banner, the page never loads: the page wait and the stall watchdog report the one failure once.
        val (_, _, bannerBid) = loadBanner(visible = true, pageLoads = false)
        // Both the page wait and the stall watchdog see this failure, yet only one error request
        // may be sent.
        looper.idleFor(Duration.ofSeconds(11))
        assertEquals(1, errorRequests(bannerBid))
    }

    @Test
    fun mediaSelectorPrefersMp4ThenClosestSizeThenBitrate() {
        // Size defaults to 0 by 0 and bitrate to null.
        fun file(url: String, type: String?, w: Int = 0, h: Int = 0, kbps: Int? = null) = VastMediaFile(url, type, w, h, kbps)
        val webm = file("https://m.example/a.webm", "video/webm", 1080, 1920, 1200)
        val small = file("https://m.example/small.mp4", "video/mp4", 360, 640, 1200)
        val large = file("https://m.example/large.mp4", "video/mp4", 1080, 1920, 4000)
        val largeNear = file("https://m.example/large-near.mp4", "video/mp4", 1080, 1920, 1500)
        // MP4 wins over WebM even when the WebM matches the screen; among the MP4s, the 1080 by
        // 1920 file beats the 360 by 640 one.
        assertEquals(large, VastMediaFileSelector.select(listOf(webm, small, large), 1080, 1920))
        // At equal size, the 1500 kbps file is chosen over the 4000 kbps one.
        assertEquals(largeNear, VastMediaFileSelector.select(listOf(large, largeNear), 1080, 1920))
        // An MP4 whose URL cannot be used is skipped, so the WebM is chosen.
        assertEquals(webm, VastMediaFileSelector.select(listOf(webm, file("not a url", "video/mp4")), 1080, 1920))
        // An ftp URL is rejected, and with no usable file the result is null.
        assertEquals(null, VastMediaFileSelector.select(listOf(file("ftp://m.example/a.mp4", "video/mp4")), 1080, 1920))
    }
}
