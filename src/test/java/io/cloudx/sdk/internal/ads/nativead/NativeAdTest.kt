package io.cloudx.sdk.internal.ads.nativead

import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Native ads through the public API, after `CloudX.initialize` against the backend stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {

    /** Records every callback, each on the thread it arrived on. */
    private class Events : CloudXNativeAdListener, CloudXAdRevenueListener {
        val loaded = mutableListOf<CloudXAd>()
        var failure: CloudXError? = null
        val clicked = mutableListOf<CloudXAd>()
        val expired = mutableListOf<CloudXAd>()
        val paid = mutableListOf<CloudXAd>()
        /**
         * Sticky: once any recorded callback arrives off the main looper it stays true. Load
         * failures bypass on and are not checked.
         */
        var offMainThread = false

        private fun on(list: MutableList<CloudXAd>, ad: CloudXAd) {
            // Looper.myLooper() returns null on a thread without a looper, which also counts as
            // off the main thread.
            offMainThread = offMainThread || Looper.myLooper() != Looper.getMainLooper()
            list += ad
        }

        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) = on(loaded, ad)
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
            failure = error
        }
        override fun onNativeAdClicked(ad: CloudXAd) = on(clicked, ad)
        override fun onNativeAdExpired(ad: CloudXAd) = on(expired, ad)
        override fun onNativeAdClosed(ad: CloudXAd) = Unit
        override fun onAdRevenuePaid(ad: CloudXAd) = on(paid, ad)
    }

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private val context get() = RuntimeEnvironment.getApplication()

    // A framework layout: an icon and one text line, bound as the icon and the title.
    private val binder = CloudXNativeAdViewBinder.Builder(android.R.layout.activity_list_item)
        .setIconImageViewId(android.R.id.icon)
        .setTitleTextViewId(android.R.id.text1)
        .build()

    @Before
    fun initialize() = session.initialize(context)

    /**
     * Registers the same Events object for both the native callbacks and the revenue callbacks.
     */
    private fun loader(adUnitId: String, events: Events): CloudXNativeAdLoader =
        CloudX.createNativeAdLoader(context, adUnitId).apply {
            setNativeAdListener(events)
            setRevenueListener(events)
        }

    /**
     * Only a new loaded ad ends the wait; a load failure does not.
     */
    private fun CloudXNativeAdLoader.loadOne(events: Events): CloudXAd {
        val before = events.loaded.size
        loadAd()
        awaitMain { events.loaded.size > before }
        return events.loaded.last()
    }

    /**
     * Renders into a new view and returns its title text; the text is empty when the loader
     * renders nothing for the ad.
     */
    private fun renderedTitle(loader: CloudXNativeAdLoader, ad: CloudXAd): String =
        CloudXNativeAdView(context, binder).also { loader.render(it, ad) }.titleView!!.text.toString()

    @Test
    fun loadRenderImpressionClickAndDestroy() {
        val events = Events()
        val loader = loader("native-full", events)
        val ad = loader.loadOne(events)
        val bid = JSONObject(ad.adValues["bid_payload"] as String)
        assertEquals("native-full", ad.adUnitId)
        assertEquals("CloudX", ad.networkName)
        // Revenue is the bid price divided by 1000, as in the full-screen tests.
        assertEquals(bid.getDouble("price") / 1000, ad.revenue, 1e-9)

        val view = CloudXNativeAdView(context, binder)
        loader.render(view, ad)
        assertEquals("Native full screen ad 1", view.titleView!!.text.toString())
        awaitMain { events.paid.isNotEmpty() }
        assertSame("the first render is the impression", ad, events.paid.single())
        // The impression request's path carries the bid's id.
        backend.awaitRequests("/track/imp/${bid.getString("id")}")
        // The icon image arrives later than the title text, so the test waits for its drawable.
        awaitMain { view.iconView!!.drawable != null }

        view.titleView!!.performClick()
        awaitMain { events.clicked.isNotEmpty() }
        assertSame(ad, events.clicked.single())
        // The click opens an activity on the backend's click-tracking URL for this unit.
        assertEquals("${backend.baseUrl}/track/click/native-full", shadowOf(context).nextStartedActivity.dataString)

        renderedTitle(loader, ad)
        // Drains the looper so that a second impression, if one were sent, would already be
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a second render is no second impression", 1, events.paid.size)
        loader.destroy(ad)
        assertEquals("a destroyed ad renders nothing", "", renderedTitle(loader, ad))
        assertTrue(!events.offMainThread)
    }

    @Test
    fun noBidUnknownUnitAndNoSdkFailTheLoad() {
        // Each call uses fresh Events, so one failure cannot leak into the next check.
        fun failureOf(adUnitId: String): CloudXErrorCode {
            val events = Events()
            loader(adUnitId, events).loadAd()
            awaitMain { events.failure != null }
            return events.failure!!.code
        }
        assertEquals(CloudXErrorCode.NO_FILL, failureOf("native-empty"))
        // "banner" exists but is not a native unit, so it fails as INVALID_AD_UNIT.
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, failureOf("banner"))
        // After deinitialize the same unit that loads elsewhere fails as NOT_INITIALIZED.
        CXDebugConfig.deinitialize()
        assertEquals(CloudXErrorCode.NOT_INITIALIZED, failureOf("native-full"))
    }

    @Test
    fun anAdLeftUnrenderedExpiresAtItsBidDeadlineAndARenderedOneDoesNot() {
        val events = Events()
        val loader = loader("native-banner", events)
        // The first ad is rendered before the second is loaded, so only the second is left
        // unrendered at the deadline.
        val rendered = loader.loadOne(events)
        renderedTitle(loader, rendered)
        val unrendered = loader.loadOne(events)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertSame(unrendered, events.expired.single())
        assertEquals("an expired ad renders nothing", "", renderedTitle(loader, unrendered))
    }

    @Test
    fun markupParsesOnlyToARenderableNativeResponse() {
        // The data asset becomes the call to action and the image asset the icon; with no main
        // image asset, mainImageUrl stays null.
        val parsed = CloudXRendererNativeAdapter.parseAndValidateAdm(
            """{"native":{"assets":[{"data":{"type":12,"value":"Play"}},{"img":{"type":1,"url":"https://i/x.png"}}],"link":{"url":"https://c"}}}""",
        )
        assertEquals("Play", parsed.callToAction)
        assertEquals("https://i/x.png", parsed.iconUrl)
        assertNull(parsed.mainImageUrl)

        // Input that is not JSON fails with an IllegalStateException that wraps the parse error as
        // its cause.
        val notJson = runCatching { CloudXRendererNativeAdapter.parseAndValidateAdm("<vast/>") }.exceptionOrNull()
        assertNotNull("a parse failure carries its cause", (notJson as IllegalStateException).cause)
        // JSON that parses but gives the parser nothing renderable fails with no cause attached.
        val iconOnly = runCatching { CloudXRendererNativeAdapter.parseAndValidateAdm("""{"assets":[{"img":{"type":1,"url":"https://i"}}]}""") }
        assertNull("nothing renderable has no cause", (iconOnly.exceptionOrNull() as IllegalStateException).cause)
    }
}
