/*
 * Tests the show guards of FullscreenAdManager through an InterstitialManager over a fake loader
 * and wrapper, with no network involved. The manager is created, loaded and idled in a field
 * initializer, so each test starts with one ready ad and a "loaded" log entry. Each test chooses
 * what the wrapper emits when shown: nothing, an error or a Show event. It then advances the main
 * looper and checks the recorded callbacks, whether the wrapper was destroyed, and isAdReady.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManager
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.renderer.RendererPresentationFailure
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The activity a network shows its full-screen ad in. */
class StubAdActivity : Activity()

/** The show guards of [FullscreenAdManager], over a loaded wrapper whose network does what each test says. */
@RunWith(RobolectricTestRunner::class)
class FullscreenShowRulesTest {

    /** A loaded interstitial whose show reports [showEvent] of its ad, or nothing. */
    private class FakeWrapper : InterstitialWrapper {
        val ad = UnloadedErrorCloudXAd(CloudXAdFormat.INTERSTITIAL, "fake", null)
        /**
         * When null, show emits nothing, so the manager never gets a display confirmation.
         */
        var showEvent: (() -> InterstitialWrapperEvent)? = null
        var destroyed = false
        /**
         * The extra buffer lets tryEmit in show succeed without suspending while a collector is
         * busy. Without it, tryEmit could return false and drop the event.
         */
        override val event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 8)
        /**
         * Reports ready until destroy is called, so it is the observable sign of the manager
         * discarding the ad.
         */
        override val isLatchedReady get() = !destroyed
        override val isAdapterReady get() = true
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override val currentAdSnapshot get() = ad
        override val didFireImpression get() = false
        override fun trackDestroyed(reason: String) = Unit
        override suspend fun load(params: AdWrapperLoadParams) = ad.toSuccess()
        override suspend fun show(activity: Activity, placement: String?, customData: String?) {
            showEvent?.let { event.tryEmit(it()) }
        }
        override fun destroy() {
            destroyed = true
        }
    }

    private class FakeLoader(val wrapper: FakeWrapper) : AdLoader<InterstitialWrapper> {
        /**
         * Every load hands back the same wrapper as a success.
         */
        override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?) = LoadedAd(wrapper, wrapper.ad).toSuccess()
        override val lastAuctionSnapshot = CXAdLoader.AuctionSnapshot(null, null)
        override fun clearAuctionDedup(auctionId: String) = Unit
        /**
         * Release destroys the wrapper, which is how tests see that the manager dropped the ad.
         */
        override fun release(loadedAd: LoadedAd<out InterstitialWrapper>) = loadedAd.wrapper.destroy()
        override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) = Unit
        override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) = Unit
        override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) = Unit
        override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) = Unit
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    private val host = Robolectric.buildActivity(Activity::class.java).setup()
    private val wrapper = FakeWrapper()
    private val events = FullscreenEvents()
    /**
     * The display must be confirmed within 1 000 ms of show.
     */
    private val manager = InterstitialManager("fake", FakeLoader(wrapper), showConfirmationTimeoutMs = 1_000).apply {
        listener = events
        load()
        looper.idle()
    }

    /**
     * Each call overwrites events.error, so the returned code belongs to this show even when the
     * helper runs several times in a row.
     */
    private fun showFailure(error: CloudXError): CloudXErrorCode? {
        wrapper.showEvent = { InterstitialWrapperEvent.Error(wrapper.ad, error) }
        manager.show(host.get(), null, null)
        looper.idle()
        return events.error?.code
    }

    @Test
    fun anUnconfirmedDisplayFailsAfterTheTimeoutAndFreesTheAd() {
        manager.show(host.get(), null, null)
        // At 999 ms nothing beyond "loaded" has happened; the extra 1 ms reaches the 1 000 ms
        // timeout.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(listOf("loaded"), events.log)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(CloudXErrorCode.ADAPTER_DISPLAY_FAILED, events.error?.code)
        assertTrue(wrapper.destroyed)
        assertFalse(manager.isAdReady())
    }

    @Test
    fun onlyADeadAdErrorDiscardsTheAdAfterAFailedShow() {
        // An internal error fails the show but keeps the ad.
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, showFailure(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError()))
        assertTrue("kept for the next show", manager.isAdReady())
        // A display failure caused by RendererPresentationFailure is also not counted against the
        // ad.
        val rendererFailure = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(cause = RendererPresentationFailure("no WebView"))
        assertEquals(CloudXErrorCode.ADAPTER_DISPLAY_FAILED, showFailure(rendererFailure))
        assertTrue("a renderer failure is not the ad's", manager.isAdReady())

        // ADAPTER_AD_NOT_READY marks the ad itself as dead, so it is released and destroyed.
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, showFailure(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError()))
        assertFalse(manager.isAdReady())
        assertTrue(wrapper.destroyed)
    }

    @Test
    fun aShowWhoseAdActivityLeftTheForegroundIsClosedAfterTheStallGrace() {
        wrapper.showEvent = { InterstitialWrapperEvent.Show(wrapper.ad) }
        manager.show(host.get(), null, null)
        looper.idle()
        // Starts StubAdActivity as the activity the ad is shown in, and then brings the host back
        // to the foreground over it.
        Robolectric.buildActivity(StubAdActivity::class.java).setup()
        host.pause().resume()
        // After STALL_GRACE_MS the manager closes the show itself, reporting "hidden" and
        // destroying the wrapper.
        looper.idleFor(Duration.ofMillis(FullscreenAdManager.STALL_GRACE_MS))
        assertEquals(listOf("loaded", "displayed", "hidden"), events.log)
        assertTrue(wrapper.destroyed)
    }
}
