/*
 * Tests the game plug-in AdsCloudX end to end. The plug-in calls back into a Calls recorder that
 * turns each callback into one text line, and tests wait for exact lines while running the main
 * looper. Full-screen native lines carry type 3 and banner lines type 6. Ad entries are kept under
 * the name the game passes, such as "full" or "cl". Most tests initialize the plug-in first and
 * wait for its success log.
 */
package mygame.plugin.myads.adscloudx

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import ads.cloudx.NativeFullDialog
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.testing.SdkTestSession
import mygame.plugin.myads.util.GridForExcludeTouch
import mygame.unity.plugin.R
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AdsCloudXTest {

    /** The game engine's side: each callback as one line "name type adsName adUnitId". */
    private class Calls : AdsCloudXIF {
        /**
         * A thread-safe list, as callbacks may arrive off the test thread.
         */
        val lines = CopyOnWriteArrayList<String>()
        /**
         * Each line keeps only the fields shown, so awaited lines must match exactly: onLoaded
         * drops network and price, and several callbacks drop the ad unit id.
         */
        override fun onLoaded(type: Int, msg: String, adUnitId: String, network: String, price: Double) { lines += "onLoaded $type $msg $adUnitId" }
        override fun onClick(type: Int, msg: String, adUnitId: String, network: String) { lines += "onClick $type $msg $adUnitId" }
        override fun onLoadFail(type: Int, msg: String, adUnitId: String, error: String) { lines += "onLoadFail $type $msg $adUnitId $error" }
        override fun onShowed(type: Int, msg: String, adUnitId: String, network: String) { lines += "onShowed $type $msg $adUnitId" }
        override fun onDismissed(type: Int, msg: String, adUnitId: String, network: String) { lines += "onDismissed $type $msg $adUnitId" }
        override fun onDesTroyAd(type: Int, msg: String, adUnitId: String) { lines += "onDesTroyAd $type $msg" }
        override fun onShowFail(type: Int, msg: String, adUnitId: String, network: String, error: String) { lines += "onShowFail $type $msg $error" }
        override fun onImpresstion(type: Int, msg: String, adUnitId: String, network: String) { lines += "onImpresstion $type $msg" }
        override fun onRewarded(type: Int, msg: String, adUnitId: String, network: String) { lines += "onRewarded $type $msg" }
        override fun onPaidEvent(type: Int, msg: String, adUnitId: String, network: String, revenuePrecision: String, price: Double) {
            lines += "onPaidEvent $type $msg $adUnitId"
        }
    }

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    /**
     * The controller is kept to drive the activity's later lifecycle: pause and resume after a
     * click, and the destruction that ends the runnable loop.
     */
    private lateinit var game: ActivityController<Activity>
    private lateinit var ads: AdsCloudX
    private val calls = Calls()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup()
        ads = AdsCloudX(game.get(), calls)
    }

    @After
    fun tearDown() {
        // Sets fire-rev logic back to 0, since some tests set it to 1.
        ads.setLogicFireRev(0)
    }

    /**
     * Unlike awaitMain, each pass advances the main looper's clock by 16 ms and sleeps as long, so
     * countdowns and other timers fire. After ten real seconds it asserts, with every recorded
     * line in the message.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        assertTrue("$what in ${calls.lines}", done())
    }

    /**
     * Needs an exact line, not a prefix.
     */
    private fun awaitCall(line: String) = idleUntil(line) { line in calls.lines }

    /** Until the plug-in's init listener has run, so no SDK work is left on the main looper. */
    private fun initialize(fireRevWhenClose: Boolean = false) {
        ads.Initialize(KEY, fireRevWhenClose)
        // Waits on the plug-in's own success log, which comes once its init listener has run.
        idleUntil("initialized") { ShadowLog.getLogsForTag(AdsCloudX.LOG_TAG).any { it.msg.endsWith("SDK initialized successfully") } }
    }

    private fun loadFull() {
        ads.loadNativeFull("full", FULL, 0)
        awaitCall("onLoaded 3 full $FULL")
    }

    private fun showFull(): NativeFullDialog {
        // showNativeFull must return true, and the newest dialog is the plug-in's full-screen
        // dialog.
        assertTrue(ads.showNativeFull("full", 1, 0, false))
        awaitCall("onShowed 3 full $FULL")
        return ShadowDialog.getLatestDialog() as NativeFullDialog
    }

    private fun loadAndShowBanner(name: String, gravity: Int) {
        ads.loadNativeCl(name, BANNER, 0, 1)
        awaitCall("onLoaded 6 $name $BANNER")
        // Banners load with 1 as the last argument and show with the given gravity; both steps
        // must report their callbacks.
        assertTrue(ads.showNativeCl(name, gravity, 100, 0f, false, false))
        awaitCall("onShowed 6 $name $BANNER")
    }

    @Test
    fun initializeStartsTheSdkWithTheGameKey() {
        initialize(fireRevWhenClose = true)
        assertTrue(CXSdk.instance.initState.value is InitializationState.Initialized)
        // Exactly one init request, authorized with the key the game passed.
        assertEquals("Bearer $KEY", backend.requestsTo("/init").single().headers["authorization"])
        assertTrue(AdsCloudX.isFireRevClose())
    }

    @Test
    fun privacyFlagsSetInCodeGoInTheBidRequestUntilDeinitialize() {
        // Reads regs and user.ext from the newest auction request body.
        fun regsAndUser() = JSONObject(backend.requestsTo("/auction").last().body).let { it.getJSONObject("regs") to it.getJSONObject("user").getJSONObject("ext") }
        initialize()
        CloudX.setHasUserConsent(true)
        CloudX.setIsDoNotSell(true)
        // With these arguments, the next bid request carries coppa 1.
        ads.targetingAdContent(false, true, 0)
        loadFull()
        val (regs, user) = regsAndUser()
        assertEquals(listOf(1, true, true), listOf(regs.getInt("coppa"), regs.getJSONObject("ext").getBoolean("doNotSell"), user.getBoolean("hasUserConsent")))

        // Deinitializing and initializing again must clear the flags set in code, so the second
        // request carries none of them.
        CXDebugConfig.deinitialize()
        session.initialize(game.get())
        ads.loadNativeFull("again", FULL, 0)
        awaitCall("onLoaded 3 again $FULL")
        val (clearedRegs, clearedUser) = regsAndUser()
        assertFalse(clearedRegs.has("coppa") || clearedRegs.getJSONObject("ext").has("doNotSell") || clearedUser.has("hasUserConsent"))
    }

    @Test
    fun loadNativeFullReportsLoaded() {
        initialize()
        loadFull()
        // A loaded entry counts as active until it is shown.
        assertTrue(ads.nativeFullAds["full"]!!.isActive)
    }

    @Test
    fun showNativeFullCountsDownThenClosesOnceWithOnePaidEvent() {
        initialize()
        loadFull()
        ads.setLogicFireRev(1)
        val dialog = showFull()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.countText.visibility)
        // During the countdown only the count text shows; the close button stays hidden.
        assertEquals(View.INVISIBLE, dialog.closeButton.visibility)
        // the shown entry no longer counts as loaded
        assertFalse(ads.nativeFullAds["full"]!!.isActive)

        // Advances the clock until the countdown ends and reveals the close button.
        idleUntil("close button") { dialog.closeButton.visibility == View.VISIBLE }
        dialog.closeButton.performClick()
        awaitCall("onDismissed 3 full $FULL")
        // Exactly one paid event, even with fire-rev logic on.
        assertEquals(1, calls.lines.count { it.startsWith("onPaidEvent 3") })
    }

    @Test
    fun closingWithoutAPaidEventFiresTheFallbackWhenAsked() {
        initialize()
        loadFull()
        ads.setLogicFireRev(1)
        // Clearing the loader's revenue listener stops the normal paid event, so the one awaited
        // below is the close-time fallback.
        ads.nativeFullAds["full"]!!.loaders[FULL]!!.setRevenueListener(null)
        val dialog = showFull()
        idleUntil("close button") { dialog.closeButton.visibility == View.VISIBLE }
        dialog.closeButton.performClick()
        awaitCall("onPaidEvent 3 full $FULL")
    }

    @Test
    fun loadNativeClWithAShortIdFails() {
        ads.loadNativeCl("cl", "ab", 0, 1)
        // The plug-in reports an empty ad unit id for the rejected "ab", hence the two spaces
        // before the error text.
        awaitCall("onLoadFail 6 cl  No ads id")
    }

    @Test
    fun showNativeClAtTopAndAtBottom() {
        initialize()
        loadAndShowBanner("top", 0)
        loadAndShowBanner("bottom", 1)
        // Reads the layout rule the banner view got for verb; gravity 0 aligns it to the parent's
        // top and 1 to its bottom.
        fun rule(name: String, verb: Int) = (ads.nativeClAds[name]!!.nativeAdView.layoutParams as RelativeLayout.LayoutParams).rules[verb]
        assertEquals(RelativeLayout.TRUE, rule("top", RelativeLayout.ALIGN_PARENT_TOP))
        assertEquals(RelativeLayout.TRUE, rule("bottom", RelativeLayout.ALIGN_PARENT_BOTTOM))
    }

    @Test
    fun hideNativeClDismissesTheShownBanner() {
        initialize()
        loadAndShowBanner("cl", 1)
        ads.hideNativeCl()
        awaitCall("onDismissed 6 cl $BANNER")
        // Hiding leaves the banner's container invisible.
        assertEquals(View.INVISIBLE, ads.nativeClAds["cl"]!!.container.visibility)
    }

    @Test
    fun aBannerLoadsEachOfItsAdUnitsAndShowsOneAtATime() {
        initialize()
        loadAndShowBanner("cl", 1)
        // A second load under the same name "cl", with another unit and 2 as the last argument,
        // goes into the same entry; after it is shown, the container still holds one child.
        ads.loadNativeCl("cl", FULL, 0, 2)
        awaitCall("onLoaded 6 cl $FULL")
        assertTrue(ads.showNativeCl("cl", 1, 100, 0f, false, false))
        awaitCall("onShowed 6 cl $FULL")
        assertEquals(1, ads.nativeClAds["cl"]!!.container.childCount)
    }

    @Test
    fun resumeAfterAClickClosesTheFullAd() {
        initialize()
        loadFull()
        val dialog = showFull()
        // A click on the call-to-action button, followed by a pause and resume of the game, must
        // dismiss the full ad.
        dialog.findViewById<View>(R.id.native_ad_cta).performClick()
        awaitCall("onClick 3 full $FULL")
        game.pause().resume()
        awaitCall("onDismissed 3 full $FULL")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun failedLoadsBackOff() {
        initialize()
        ads.loadNativeFull("full", "no-such-unit", 0)
        idleUntil("load failure") { calls.lines.any { it.startsWith("onLoadFail 3 full no-such-unit") } }
        // A second load right after the failure is refused with the back-off error.
        ads.loadNativeFull("full", "no-such-unit", 0)
        awaitCall("onLoadFail 3 full no-such-unit 1-too many recently failed")
    }

    @Test
    fun queuedRunnablesRunInOrderOnTheLoopThread() {
        val ran = CopyOnWriteArrayList<Int>()
        // runQueuedRunnables loops on its own thread and runs, in queue order, what
        // callToUnityByOtherThread queues; the test polls up to five seconds for all three.
        val loop = Thread { ads.runQueuedRunnables() }.apply { start() }
        (1..3).forEach { i -> ads.callToUnityByOtherThread { ran += i } }
        val deadline = System.currentTimeMillis() + 5_000
        while (ran.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf(1, 2, 3), ran)

        // Destroying the activity must end the loop within the three-second join.
        game.pause().stop().destroy()
        loop.join(3_000)
        assertFalse("the loop ends with the activity", loop.isAlive)
    }

    @Test
    fun gridSwallowsTouchesOnItsOuterRingOnly() {
        // A 4 by 4 grid over 400 by 400 px has 100 px cells. The centre (200, 200) is an inner
        // cell and passes through, while (50, 200) in the left column and (200, 390) in the bottom
        // row are swallowed.
        val grid = GridForExcludeTouch(game.get(), null).apply { setGridSize(4, 4); layout(0, 0, 400, 400) }
        fun touch(x: Float, y: Float) = grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        assertFalse(touch(200f, 200f))
        assertTrue(touch(50f, 200f))
        assertTrue(touch(200f, 390f))
        // After this filter call, the grid swallows touches in the centre too.
        grid.setNetworkFilter("", true)
        assertTrue(touch(200f, 200f))
    }

    @Test
    fun aBannerOfAFilteredNetworkShowsItsCloseButtonAndTouchGridAtOnce() {
        initialize()
        // A 4 by 4 touch grid with a network list that includes cloudx; showing with the fifth
        // argument true must make the close layout and the grid visible at once.
        ads.setCfAreaExcluseFlicAscl(4, 4, "meta, cloudx", 0)
        ads.loadNativeCl("cl", BANNER, 0, 1)
        awaitCall("onLoaded 6 cl $BANNER")
        assertTrue(ads.showNativeCl("cl", 0, 100, 0f, true, false))
        val banner = ads.nativeClAds["cl"]!!
        assertEquals(View.VISIBLE, banner.closeLayout.visibility)
        assertEquals(View.VISIBLE, banner.excludeTouchGrid.visibility)
    }

    private companion object {
        /**
         * The same app key SdkTestSession.initialize uses, so the re-initialization in the privacy
         * test keeps the game's key.
         */
        const val KEY = "cloudx-test-app-key"
        const val FULL = "native-full"
        const val BANNER = "native-banner"
    }
}
