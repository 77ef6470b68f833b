/*
 * Opens the mediation debugger screens under Robolectric after the SdkTestSession rule has
 * initialized the SDK against its backend. The helpers find each screen's ListView, read its
 * adapter items as DebuggerRow values, tap rows by title to capture the started Intent, and open
 * that Intent as the next screen. awaitMain waits for asynchronous results such as adapter
 * readiness or a finished test load. The last test drives DebuggerTestAdController alone with an
 * injected clock.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitDetailActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitsActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerListActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerNetworkDetailActivity
import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.testing.SdkTestSession
import io.cloudx.sdk.testing.awaitMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The debugger screens as an app opens them, after `CloudX.initialize` against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediationDebuggerTest {

    /**
     * The session rule owns the backend and performs initialization for each test.
     */
    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private lateinit var app: Activity
    /**
     * The shadow of the main looper; idle() runs every task queued on the main thread.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        // setup() takes the host activity through create, start and resume, so it can serve as the
        // context for initialize and for screen Intents.
        app = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun initialize() = session.initialize(app)

    private fun <T : DebuggerListActivity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent ?: Intent(app, screen)).setup().get().also { looper.idle() }

    private fun list(screen: Activity): ListView {
        // Depth-first search: the view itself if it is a ListView, otherwise the first ListView
        // found among its children in order; !! assumes every screen has one.
        fun find(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(screen.window.decorView)!!
    }

    private fun rows(screen: Activity): List<DebuggerRow> =
        list(screen).adapter.let { a -> (0 until a.count).mapNotNull { a.getItem(it) as? DebuggerRow } }

    private fun row(screen: Activity, title: String) =
        rows(screen).filterIsInstance<DebuggerRow.Detail>().firstOrNull { it.title == title }

    /** Taps [title]'s row and returns the screen it started. */
    private fun tap(screen: Activity, title: String): Intent? {
        val position = rows(screen).indexOfFirst { it is DebuggerRow.Detail && it.title == title }
        // The click goes to the row's position with no view and id 0; idling lets the click
        // handler finish before the started Intent is read.
        list(screen).performItemClick(null, position, 0)
        looper.idle()
        return shadowOf(screen).nextStartedActivity
    }

    /** Waits until the Google waterfall's adapter is ready and its row stands in the completed bucket. */
    private fun awaitGoogleCompleted(main: Activity) = awaitMain({ rows(main) }) {
        val r = rows(main)
        val google = r.indexOfFirst { it is DebuggerRow.Detail && it.title == "GoogleWaterfall" }
        // True once GoogleWaterfall appears after at least one row and the last Section heading
        // above it is COMPLETED SDK INTEGRATIONS. For rows [Section, Detail, Section "COMPLETED
        // SDK INTEGRATIONS", GoogleWaterfall], google is 3, and sublist(0, 3) ends in that
        // heading.
        google > 0 && r.subList(0, google).filterIsInstance<DebuggerRow.Section>().last().title == "COMPLETED SDK INTEGRATIONS"
    }

    @Test
    fun showMediationDebuggerOpensTheMainScreenForAnInitializedSdk() {
        initialize()
        CloudX.showMediationDebugger(app)
        // Robolectric records the started Intent instead of launching it, so the test checks its
        // target and opens the screen itself.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DebuggerActivity::class.java.name, intent.component?.className)
        val main = open(DebuggerActivity::class.java, intent)
        assertEquals("CloudX Mediation Debugger", main.title)
        assertEquals(BuildConfig.SDK_VERSION_NAME, row(main, "SDK Version")?.value)
        // The Account row shows the account name followed by the app key in parentheses.
        assertEquals("stub-account (cloudx-test-app-key)", row(main, "Account")?.value)
        awaitGoogleCompleted(main)
        assertEquals(DebuggerRow.Status.Ok, row(main, "GoogleWaterfall")?.status)
    }

    @Test
    fun everyScreenClosesWithoutAnInitializedSdk() {
        // Created only: Robolectric would go on to start a screen that finished in onCreate.
        assertTrue(Robolectric.buildActivity(DebuggerActivity::class.java).create().get().isFinishing)
        // Both screens are found finishing right after creation when no SDK has been initialized.
        assertTrue(Robolectric.buildActivity(DebuggerAdUnitsActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun shareSendsAReportOfTheSnapshot() {
        initialize()
        val main = open(DebuggerActivity::class.java)
        // Clicks the menu item with id 1, then idles so that the chooser Intent has been started.
        shadowOf(main).clickMenuItem(1)
        looper.idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val report = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("SDK Version: ${BuildConfig.SDK_VERSION_NAME}"))
        assertTrue(report, report.contains("Interstitial: interstitial (Interstitial)"))
    }

    @Test
    fun adUnitsListTheConfigAndTheDetailLoadsATestAd() {
        initialize()
        val main = open(DebuggerActivity::class.java)
        // The row title starts with "View Ad Units" and ends with the count, which is compared
        // with the listed units below.
        val unitsRow = rows(main).filterIsInstance<DebuggerRow.Detail>().first { it.title.startsWith("View Ad Units") }
        val units = open(DebuggerAdUnitsActivity::class.java, tap(main, unitsRow.title)!!)
        val titles = rows(units).map { (it as DebuggerRow.Detail).title }
        // The units screen must list titles already in sorted order.
        assertEquals(titles.sorted(), titles)
        assertEquals("View Ad Units (${titles.size})", unitsRow.title)
        assertTrue(titles.containsAll(listOf("Banner", "MREC", "Interstitial", "Rewarded", "App open", "Native banner")))

        val detailIntent = tap(units, "Interstitial")!!
        // The ad unit id reaches the detail screen as an extra: title "Interstitial" maps to id
        // "interstitial".
        assertEquals("interstitial", detailIntent.getStringExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID))
        val detail = open(DebuggerAdUnitDetailActivity::class.java, detailIntent)
        assertEquals("Interstitial", detail.title)
        tap(detail, "Load")
        // The test load runs asynchronously, so the test waits for the Winning Bidder row to
        // appear.
        awaitMain { row(detail, "Winning Bidder") != null }
        assertNotNull(row(detail, "Winning Bidder")?.value)
        // The price must have exactly four decimal places, for example "0.5000".
        assertTrue(row(detail, "Price (USD)")!!.value!!.matches(Regex("\\d+\\.\\d{4}")))
        assertEquals("Ready", row(detail, "Show")?.value)
    }

    @Test
    fun aFailedTestLoadShowsTheError() {
        initialize()
        val detail = open(
            DebuggerAdUnitDetailActivity::class.java,
            Intent(app, DebuggerAdUnitDetailActivity::class.java).putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, "banner-empty"),
        )
        tap(detail, "Load")
        awaitMain { row(detail, "Load Failed") != null }
        // The failure row carries Error status and a subtitle.
        assertEquals(DebuggerRow.Status.Error, row(detail, "Load Failed")?.status)
        assertNotNull(row(detail, "Load Failed")?.subtitle)
    }

    @Test
    fun aNetworkRowOpensItsDetail() {
        initialize()
        val main = open(DebuggerActivity::class.java)
        awaitGoogleCompleted(main)
        val detail = open(DebuggerNetworkDetailActivity::class.java, tap(main, "GoogleWaterfall")!!)
        assertEquals("GoogleWaterfall", detail.title)
        assertEquals("Complete", row(detail, "Status")?.value)
        assertEquals("Compatible", row(detail, "Compatibility")?.value)
    }

    @Test
    fun theTestModeRequestIsSentByTheNextInitialize() {
        initialize()
        val main = open(DebuggerActivity::class.java)
        assertEquals("false", row(main, "Test Mode Enabled")?.value)
        tap(main, "Test Mode Enabled")
        // A tap only requests test mode; the row reads "true (requested)" until the next
        // initialize.
        awaitMain { row(main, "Test Mode Enabled")?.value == "true (requested)" }

        // Deinitializing and initializing again sends the request in the new /init body. The
        // stored request is cleared afterwards, and a fresh main screen shows plain "true".
        CXDebugConfig.deinitialize()
        initialize()
        val body = JSONObject(backend.requestsTo("/init").last().body)
        assertTrue(body.getBoolean("testMode"))
        assertNull(DebuggerTestModeStore.instance(app).peek())
        assertEquals("true", row(open(DebuggerActivity::class.java), "Test Mode Enabled")?.value)
    }

    @Test
    fun theTestAdControllerTakesLoadsAndShowsOnlyInTheirPhase() {
        // The controller reads the time from this variable, so latency is the difference between
        // two values set by the test.
        var now = 100L
        val controller = DebuggerTestAdController { now }
        val ad = object : CloudXAd {
            override val adUnitId = "interstitial"
            override val networkName = "GoogleWaterfall"
            override val networkPlacement: String? = null
            override val revenue = 0.5
            override val revenuePrecision = "exact"
            override val adValues = emptyMap<String, Any?>()
        }
        // Show is refused before any load, a first load is accepted, and a second load is refused
        // while the first is running.
        assertTrue(!controller.onShowRequested())
        assertTrue(controller.onLoadRequested())
        assertTrue(!controller.onLoadRequested())
        now = 142L
        controller.onLoaded(ad, awaitsShow = true)
        // The load started at 100 and finished at 142, so the latency is 142 - 100 = 42 ms.
        assertEquals(42L, (controller.status.value.result as DebuggerTestAdController.LoadResult.Filled).latencyMs)
        assertTrue(!controller.onLoadRequested())
        assertTrue(controller.onShowRequested())
        assertTrue(!controller.onShowRequested())
        // Hiding the shown ad lets a new load start.
        controller.onHidden()
        assertTrue(controller.status.value.canLoad)
        // A banner's fill is already on screen: it can load again but never show.
        controller.onLoadRequested()
        controller.onLoaded(ad, awaitsShow = false)
        assertTrue(controller.status.value.canLoad && !controller.status.value.canShow)
        // The event text names the network the fill came from.
        assertEquals("Loaded from GoogleWaterfall", controller.status.value.events.first())
    }
}
