/*
 * Tests banner and MREC views through the public CloudX API after the session initializes the SDK
 * against CloudXBackendStub. show() attaches a view, loads it once and waits for a load or a
 * failure. The tests then advance virtual time to check refreshes, hiding, destroy, native ads in
 * the banner slot and the session counters reported to later auctions. A last test builds the
 * Google waterfall adapter directly to check its failure codes.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import io.cloudx.adapter.googlewaterfall.GoogleWaterfallAdViewAdapter
import io.cloudx.adapter.googlewaterfall.WorkerHolder
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Banner and MREC ad views through the public API, after `CloudX.initialize` against the backend stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BannerAdTest {

    /**
     * Keeps the loaded ads, the other events' names in order, and the last failure.
     */
    private class Events : CloudXAdViewListener {
        val loaded = mutableListOf<CloudXAd>()
        val events = mutableListOf<String>()
        var failure: CloudXError? = null

        override fun onAdLoaded(ad: CloudXAd) {
            loaded += ad
        }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
            failure = error
        }
        override fun onAdExpanded(ad: CloudXAd) { events += "expanded" }
        override fun onAdCollapsed(ad: CloudXAd) { events += "collapsed" }
        override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
    }

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private lateinit var activity: Activity
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun initialize() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A worker left by an earlier test must not count. The wait below ends only once a
        // different worker is present.
        val earlierWorker = WorkerHolder.get()
        // This session's Google prefetch worker holds a banner and an MREC once it has started.
        session.initialize(activity) { WorkerHolder.get().let { it != null && it !== earlierWorker } }
        // Runs the work that initialization posted to the main thread.
        looper.idle()
    }

    private fun show(adView: CloudXAdView, events: Events, autoRefreshDisabled: Boolean = false): View {
        adView.setListener(events)
        // The view becomes the activity's content before loading, so it is attached when the tests
        // change its visibility.
        activity.setContentView(adView as View)
        adView.loadOnce(autoRefreshDisabled)
        // Waits for either outcome, so failure tests return too.
        awaitMain { events.loaded.isNotEmpty() || events.failure != null }
        return adView
    }

    /**
     * The ad view shows its current ad as its first child.
     */
    private fun View.shown(): View = (this as ViewGroup).getChildAt(0)

    private fun auctions() = backend.requestsTo("/auction").size

    @Test
    fun bannerLoadsRefreshesWhileVisibleAndReportsItsAdsEvents() {
        val events = Events()
        val view = show(CloudX.createBanner(activity, "banner"), events)
        val first = view.shown() as BaseAdView
        assertEquals("GoogleWaterfall", events.loaded.single().networkName)
        assertEquals(AdSize.BANNER.width, first.adSize.width)

        // Calls the Google listener directly: click, open and close become clicked, expanded and
        // collapsed.
        first.adListener.onAdClicked()
        first.adListener.onAdOpened()
        first.adListener.onAdClosed()
        looper.idle()
        assertEquals(listOf("clicked", "expanded", "collapsed"), events.events)

        // 30 seconds of virtual time bring a refresh and a second loaded ad.
        looper.idleFor(Duration.ofSeconds(30))
        awaitMain { events.loaded.size == 2 }
        assertNotSame("the refresh shows a new ad in place of the first", first, view.shown())
        // The refreshed ad replaces the first one rather than being added beside it.
        assertEquals(1, (view as ViewGroup).childCount)
        val session = JSONObject(backend.requestsTo("/auction").last().body).getJSONObject("ext").getJSONObject("session")
        // The last auction request's ext.session counts the first ad's single impression and
        // single click.
        assertEquals("the shown ad's impression (its paid event) and click are counted", 1 to 1, session.getInt("impressions") to session.getInt("clicks"))

        view.visibility = View.GONE
        // 60 hidden seconds leave the auction count at 2.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals("no refresh while hidden", 2, auctions())
        view.visibility = View.VISIBLE
        // Once visible again, 30 seconds bring the third ad.
        looper.idleFor(Duration.ofSeconds(30))
        awaitMain { events.loaded.size == 3 }

        (view as CloudXAdView).destroy()
        // After destroy, 60 seconds pass with no auction, and the view has no children.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals("no refresh after destroy", 3, auctions())
        assertEquals(0, view.childCount)
    }

    @Test
    fun loadOnceWithRefreshDisabledLoadsOneAd() {
        val events = Events()
        show(CloudX.createBanner(activity, "banner"), events, autoRefreshDisabled = true)
        // 90 seconds, three times the refresh wait seen above, still give one ad and one auction.
        looper.idleFor(Duration.ofSeconds(90))
        assertEquals(1, events.loaded.size)
        assertEquals(1, auctions())
    }

    @Test
    fun noBidFailsWithNoFill() {
        val events = Events()
        // The "banner-empty" unit gets no bid, and the load fails as NO_FILL.
        show(CloudX.createBanner(activity, "banner-empty"), events)
        assertEquals(CloudXErrorCode.NO_FILL, events.failure?.code)
    }

    @Test
    fun mrecShowsA300x250Ad() {
        val view = show(CloudX.createMREC(activity, "mrec"), Events())
        val size = (view.shown() as BaseAdView).adSize
        assertEquals(300 to 250, size.width to size.height)
    }

    @Test
    fun nativeBidIsShownInTheBannerSlot() {
        val events = Events()
        val view = show(CloudX.createBanner(activity, "banner-native"), events)
        // A native bid is shown as a CloudXNativeAdView inside the banner view.
        val native = view.shown() as CloudXNativeAdView
        assertEquals("Native in banner ad 1", native.titleView!!.text.toString())
        // The "bid_payload" ad value holds the bid JSON. Its id names the impression tracking
        // request the test waits for.
        val bid = JSONObject(events.loaded.single().adValues["bid_payload"] as String)
        backend.awaitRequests("/track/imp/${bid.getString("id")}")
    }

    @Test
    fun googleAdapterChecksFailWithTheirCodes() {
        // Builds the adapter without the SDK and reads the failure right after load, without
        // running the looper. A null result means no error was reported.
        fun failureOf(adm: String, adUnitId: String?): CloudXErrorCode? {
            var failure: CloudXError? = null
            val listener = object : CloudXAdViewAdapterListener {
                override fun onAdLoaded(view: View, extraInfo: Bundle?) = Unit
                override fun onAdError(error: CloudXError, extraInfo: Bundle?) { failure = error }
                override fun onAdImpression(extraInfo: Bundle?) = Unit
                override fun onAdClicked(extraInfo: Bundle?) = Unit
                override fun onAdExpanded(extraInfo: Bundle?) = Unit
                override fun onAdCollapsed(extraInfo: Bundle?) = Unit
            }
            val extras = Bundle().apply { putString("ad_unit_id", adUnitId) }
            GoogleWaterfallAdViewAdapter(adm, extras, listener, CXLogger.forComponent("test"))
                .load(CloudXAdapterLoadParams { true })
            return failure?.code
        }
        val banner = "ca-app-pub-0000000000000000/1000000001"
        // A blank ad unit id is rejected.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, failureOf(banner, " "))
        // A unit id that differs from adm is rejected.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, failureOf(banner, "ca-app-pub-0000000000000000/9"))
        // A matching adm and unit id other than the banner unit fails the same way.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, failureOf("ca-app-pub-1/2", "ca-app-pub-1/2"))
        // The banner unit's ad prefetched by this session's worker is served.
        assertEquals("the cached ad is served", null, failureOf(banner, banner))
        // Asked again at once, the same unit gets ADAPTER_NO_FILL.
        assertEquals("the next one is still loading", CloudXErrorCode.ADAPTER_NO_FILL, failureOf(banner, banner))
    }
}
