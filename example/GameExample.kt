// The start: plays the game engine's part under Robolectric. Run: mvn -B test -Dtest=GameExample
package mygame.example

import ads.cloudx.NativeFullDialog
import ads.fullscreen.FbFullscreenAd
import ads.fullscreen.FullscreenDialog
import android.app.Activity
import android.os.Looper
import android.view.View
import io.cloudx.backend.CloudXBackendStub
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import mygame.plugin.myads.adscloudx.AdsCloudX
import mygame.plugin.myads.adscloudx.AdsCloudXIF
import mygame.plugin.myads.adsfb.AdsFbMy
import mygame.plugin.myads.adsfb.IFAdsFbMy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game engine's part: creates the game activity and [AdsCloudX] with a listener that prints
 * each callback, points the SDK at the backend stand-in, and calls the plug-in as a game does;
 * then loads and shows a Facebook full-screen native ad through [FbFullscreenAd].
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class GameExample {

    /** The engine's listener: prints every callback it hears. */
    private class PrintingListener : AdsCloudXIF {
        /**
         * Every entry starts with the callback's name and its arguments as written below, such as
         * onDismissed(type=3, which is what the prefix checks in play match; a copy-on-write list
         * lets the waiting loops read it while callbacks append.
         */
        val heard = CopyOnWriteArrayList<String>()

        /**
         * This member print is called in place of the standard print by the overrides below; it
         * records the line first, then echoes it with println, so it never calls itself.
         */
        private fun print(line: String) {
            heard += line
            println("game <- $line")
        }

        override fun onLoaded(type: Int, msg: String, adUnitId: String, network: String, price: Double) =
            print("onLoaded(type=$type, name=$msg, adUnit=$adUnitId, network=$network, revenue=$price)")
        override fun onClick(type: Int, msg: String, adUnitId: String, network: String) = print("onClick(type=$type, name=$msg, adUnit=$adUnitId, network=$network)")
        override fun onLoadFail(type: Int, msg: String, adUnitId: String, error: String) =
            print("onLoadFail(type=$type, name=$msg, adUnit=$adUnitId, error=$error)")
        override fun onShowed(type: Int, msg: String, adUnitId: String, network: String) =
            print("onShowed(type=$type, name=$msg, adUnit=$adUnitId, network=$network)")
        override fun onDismissed(type: Int, msg: String, adUnitId: String, network: String) =
            print("onDismissed(type=$type, name=$msg, adUnit=$adUnitId, network=$network)")
        override fun onDesTroyAd(type: Int, msg: String, adUnitId: String) = print("onDesTroyAd(type=$type, name=$msg, adUnit=$adUnitId)")
        override fun onShowFail(type: Int, msg: String, adUnitId: String, network: String, error: String) =
            print("onShowFail(type=$type, name=$msg, adUnit=$adUnitId, network=$network, error=$error)")
        override fun onImpresstion(type: Int, msg: String, adUnitId: String, network: String) =
            print("onImpresstion(type=$type, name=$msg, adUnit=$adUnitId, network=$network)")
        override fun onRewarded(type: Int, msg: String, adUnitId: String, network: String) =
            print("onRewarded(type=$type, name=$msg, adUnit=$adUnitId, network=$network)")
        override fun onPaidEvent(type: Int, msg: String, adUnitId: String, network: String, revenuePrecision: String, price: Double) =
            print("onPaidEvent(type=$type, name=$msg, adUnit=$adUnitId, network=$network, precision=$revenuePrecision, revenue=$price)")
    }

    /**
     * Shared with PrintingFbListener, so heard and the waits in play search Facebook and plug-in
     * callbacks in one list.
     */
    private val listener = PrintingListener()

    /** The game's Facebook listener: prints every callback it hears, into the same list. */
    private inner class PrintingFbListener : IFAdsFbMy {
        // The fb mark goes only to the console, not into the list, so the Facebook waits in play
        // tell their entries apart by the placement id after name=.
        private fun print(line: String) {
            listener.heard += line
            println("game <- fb $line")
        }

        // The waits in play expect msg to be the placement id, such as name=1234567890_111.
        override fun onLoaded(type: Int, msg: String, adUnit: String) = print("onLoaded(type=$type, name=$msg, placement=$adUnit)")
        override fun onLoadFail(type: Int, msg: String, adUnit: String, error: String) =
            print("onLoadFail(type=$type, name=$msg, placement=$adUnit, error=$error)")
        override fun onClick(type: Int, msg: String, adUnit: String) = print("onClick(type=$type, name=$msg, placement=$adUnit)")
        override fun onImpresstion(type: Int, msg: String, adUnit: String) = print("onImpresstion(type=$type, name=$msg, placement=$adUnit)")
        override fun onShowed(type: Int, msg: String, adUnit: String) = print("onShowed(type=$type, name=$msg, placement=$adUnit)")
        override fun onShowFail(type: Int, msg: String, adUnit: String, error: String) =
            print("onShowFail(type=$type, name=$msg, placement=$adUnit, error=$error)")
        override fun onDismissed(type: Int, msg: String, adUnit: String) = print("onDismissed(type=$type, name=$msg, placement=$adUnit)")
    }

    @Test
    fun play() {
        // The stub starts and initServer points at it before Initialize runs, so the SDK's init
        // request reaches the stub; the finally block puts Production back.
        val backend = CloudXBackendStub.start()
        CXDebugConfig.initServer = CXInitServer.Custom(backend.initUrl)
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val ads = AdsCloudX(game.get(), listener)
        try {
            // The plug-in logs that the SDK is up under AdsCloudX.LOG_TAG, and ShadowLog keeps
            // those lines for the wait that follows.
            ads.Initialize("cloudx-test-app-key", true)
            // The game starts loading once the plug-in has logged that the SDK is up.
            runFrames("SDK initialized") { ShadowLog.getLogsForTag(AdsCloudX.LOG_TAG).any { it.msg.endsWith("SDK initialized successfully") } }
            ads.loadNativeFull("full", "native-full", 0)
            ads.loadNativeCl("banner", "native-banner", 0, 1)
            // Both loads report to one list, so this waits for exactly two onLoaded entries; a
            // third would keep the loop waiting until its deadline.
            runFrames("both loaded") { listener.heard.count { it.startsWith("onLoaded") } == 2 }

            ads.setCfAreaExcluseFlicAsFull(4, 4, "")
            ads.showNativeFull("full", 2, 0, false)
            // The cast fails the test at once if the show opened no NativeFullDialog.
            val dialog = ShadowDialog.getLatestDialog() as NativeFullDialog
            runFrames("countdown over") { dialog.closeButton.visibility == View.VISIBLE }
            dialog.closeButton.performClick() // the player closes the ad
            // Full-screen callbacks carry type 3 here and the banner's type 6, so each wait
            // matches its own ad.
            runFrames("full ad dismissed") { heard("onDismissed(type=3") }

            ads.setCfAreaExcluseFlicAscl(4, 4, "", 0)
            ads.showNativeCl("banner", 1, 100, 0f, false, false)
            runFrames("banner shown") { heard("onShowed(type=6") }
            ads.hideNativeCl()
            runFrames("banner dismissed") { heard("onDismissed(type=6") }

            // The Facebook full-screen native ad, with the placement id the game was given.
            val fb = FbFullscreenAd(game.get(), "1234567890_111", AdsFbMy(), 0, false, PrintingFbListener())
            fb.load("1234567890_111")
            runFrames("fb ad loaded") { heard("onLoaded(type=3, name=1234567890_111") }
            fb.show(2, false, 4, 4, "", true)
            val fbDialog = ShadowDialog.getLatestDialog() as FullscreenDialog
            // FullscreenLayout makes the close button visible only in the tick that finds no time
            // left, unless the ad may close at once.
            runFrames("fb countdown over") { fbDialog.layout.closeButton.visibility == View.VISIBLE }
            // The click runs FullscreenLayout.close, which stops the tick and lets the dialog's
            // listener dismiss it; onDismissed follows from the plug-in.
            fbDialog.layout.closeButton.performClick()
            runFrames("fb ad dismissed") { heard("onDismissed(type=3, name=1234567890_111") }
        } finally {
            // Undone even when a wait fails, so a later test in the same process does not reach
            // the stopped stub.
            CXDebugConfig.deinitialize()
            CXDebugConfig.initServer = CXInitServer.Production
            backend.stop()
        }
    }

    /**
     * A plain prefix match over every entry, so a prefix has to be specific enough to pick out one
     * callback.
     */
    private fun heard(prefix: String) = listener.heard.any { it.startsWith(prefix) }

    /** Runs the main looper a frame at a time until [done], as the engine's frames would. */
    private fun runFrames(what: String, done: () -> Boolean) {
        // A 20 second wall-clock limit per wait; check then throws IllegalStateException naming
        // what was awaited.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "the game waited too long for: $what" }
            // idleFor moves Robolectric's main-looper clock on 16 ms and runs what is due, while
            // the sleep lets real time pass, which FullscreenLayout's countdown reads through
            // System.currentTimeMillis; a 2 second countdown therefore needs at least 2000 ms of
            // these frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }
}
