/*
 * Drives FbFullscreenAd inside a Robolectric game activity and checks what the game hears through
 * IFAdsFbMy. Each test loads a placement, waits for the matching callback line and, for shows,
 * reads the FullscreenDialog that the show opened. Callbacks are stored as text lines and polled
 * for, with the main looper advanced between checks. The assertions therefore pin down the exact
 * type, name, placement and error that the ad reports.
 */
package ads.fullscreen

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import ads.common.AdControllerBase
import mygame.plugin.myads.adsfb.AdsFbMy
import mygame.plugin.myads.adsfb.IFAdsFbMy
import mygame.plugin.openad.AppOpenManager
import mygame.unity.plugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class FbFullscreenAdTest {

    /** The game's side: each callback as one line "name type adsName adUnit [error]". */
    private class Calls : IFAdsFbMy {
        /**
         * CopyOnWriteArrayList lets awaitCall scan the lines while a callback on another thread
         * adds one.
         */
        val lines = CopyOnWriteArrayList<String>()
        override fun onLoaded(type: Int, msg: String, adUnit: String) { lines += "onLoaded $type $msg $adUnit" }
        override fun onLoadFail(type: Int, msg: String, adUnit: String, error: String) { lines += "onLoadFail $type $msg $adUnit $error" }
        override fun onClick(type: Int, msg: String, adUnit: String) { lines += "onClick $type $msg $adUnit" }
        override fun onImpresstion(type: Int, msg: String, adUnit: String) { lines += "onImpresstion $type $msg $adUnit" }
        override fun onShowed(type: Int, msg: String, adUnit: String) { lines += "onShowed $type $msg $adUnit" }
        override fun onShowFail(type: Int, msg: String, adUnit: String, error: String) { lines += "onShowFail $type $msg $adUnit $error" }
        override fun onDismissed(type: Int, msg: String, adUnit: String) { lines += "onDismissed $type $msg $adUnit" }
    }

    /**
     * setup() takes the activity through create, start and resume, so it can host the ad's dialog.
     */
    private val game = Robolectric.buildActivity(Activity::class.java).setup()
    private val calls = Calls()
    /**
     * The ad's name is PLACEMENT. Every expected line carries type 3 and this name as msg.
     */
    private val ad = FbFullscreenAd(game.get(), PLACEMENT, AdsFbMy(), 0, false, calls)

    init {
        // AppOpenManager sets its static Instance and registers for the application's activity
        // callbacks. It forwards resumes of this activity to its MyAppLifecycle listeners, and the
        // click test's pause and resume relies on that.
        AppOpenManager(game.get())
        // the shared slot is static: no ad of an earlier test holds it
        AdControllerBase.current = null
    }

    /**
     * Polls for up to 10 seconds. Each round advances the main looper by 16 ms of virtual time to
     * run posted work, then sleeps 16 ms of real time for work on other threads. On failure, the
     * message lists every recorded line.
     */
    private fun awaitCall(line: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (line !in calls.lines && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        assertTrue("$line in ${calls.lines}", line in calls.lines)
    }

    private fun loadAndShow(seconds: Int, needRestore: Boolean): FullscreenDialog {
        ad.load(PLACEMENT)
        // A plain load reports the placement both as msg and as adUnit.
        awaitCall("onLoaded 3 $PLACEMENT $PLACEMENT")
        ad.show(seconds, needRestore, 4, 4, "", true)
        awaitCall("onShowed 3 $PLACEMENT $PLACEMENT")
        // The latest dialog Robolectric saw is the one this show just opened.
        return ShadowDialog.getLatestDialog() as FullscreenDialog
    }

    @Test
    fun showCountsDownThenCloseDismisses() {
        // With 2 seconds, the counter starts at "2" and the close button stays hidden until it
        // runs out.
        val dialog = loadAndShow(2, false)
        val layout = dialog.layout
        assertEquals("Ad for $PLACEMENT", dialog.findViewById<TextView>(R.id.native_ad_title).text.toString())
        assertEquals("Learn more", dialog.findViewById<TextView>(R.id.native_ad_cta).text.toString())
        assertEquals("2", layout.countText.text.toString())
        assertEquals(View.INVISIBLE, layout.closeButton.visibility)

        awaitCall("onImpresstion 3 $PLACEMENT $PLACEMENT")
        // Same polling as awaitCall, but waiting for the countdown to reveal the close button.
        val deadline = System.currentTimeMillis() + 10_000
        while (layout.closeButton.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        layout.closeButton.performClick()
        awaitCall("onDismissed 3 $PLACEMENT $PLACEMENT")
        // After dismissal the dialog is gone and isLoaded is false, so the next show needs a new
        // load.
        assertFalse(dialog.isShowing)
        assertFalse(ad.isLoaded)
    }

    @Test
    fun aBidPayloadAfterTheSeparatorIsLoadedWithThePlacement() {
        // Text after ";;;" is loaded as a bid payload, while only the part before it is reported
        // as adUnit. The body text proves the payload reached the ad.
        ad.load("$PLACEMENT;;;bid-payload")
        awaitCall("onLoaded 3 $PLACEMENT $PLACEMENT")
        assertEquals("Served by bid bid-payload for $PLACEMENT", ad.nativeAd.adBodyText)
    }

    @Test
    fun anEmptyPlacementFailsWithItsCodeAndMessage() {
        ad.load("fb-empty-placement")
        // The failure carries the constructor's name as msg and the raw placement as adUnit. Its
        // error is the code and message joined by a hyphen.
        awaitCall("onLoadFail 3 $PLACEMENT fb-empty-placement 1001-No fill")
        assertFalse(ad.isLoaded)
    }

    @Test
    fun aClickIsReportedAndTheResumeAfterItClosesTheAd() {
        val dialog = loadAndShow(5, true)
        // the first ad on screen may close at once
        assertEquals(View.VISIBLE, dialog.layout.closeButton.visibility)
        // The close button is already visible, so the tap on the call-to-action needs no countdown
        // wait.
        dialog.findViewById<View>(R.id.native_ad_cta).performClick()
        awaitCall("onClick 3 $PLACEMENT $PLACEMENT")
        // Pausing and resuming the game activity fires onActivityResumed, which AppOpenManager
        // forwards. The ad, shown with needRestore true, closes on that resume.
        game.pause().resume()
        awaitCall("onDismissed 3 $PLACEMENT $PLACEMENT")
    }

    @Test
    fun showWithNothingLoadedFails() {
        ad.show(3, false, 4, 4, "", true)
        // The two spaces stand for an empty adUnit, since nothing was loaded.
        awaitCall("onShowFail 3 $PLACEMENT  null ad")
    }

    private companion object {
        const val PLACEMENT = "1234567890_111"
    }
}
