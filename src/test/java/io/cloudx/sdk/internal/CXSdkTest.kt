/*
 * Exercises SDK initialization against the backend from SdkTestSession. It covers the /init
 * request, answers that end initialization, retries with backoff, joining a second call to a
 * waiting retry, deinitialization and the androidx startup hook. Most tests use the public
 * CloudX.initialize and the shared CXSdk.instance. Retry tests build separate CXSdk objects with a
 * fixed delay and no system triggers, and tearDown deinitializes those. Outcomes are awaited by
 * running the main looper, where listeners are expected to be called.
 */
package io.cloudx.sdk.internal

import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import io.cloudx.backend.CloudXBackendStub.Answer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.testing.SdkTestSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CXSdkTest {

    /** Records the outcome and the thread it arrived on. */
    private class Outcome : CloudXInitializationListener {
        var configuration: CloudXSdkConfiguration? = null
        var error: CloudXError? = null
        var onMainThread = false

        override fun onInitialized(configuration: CloudXSdkConfiguration) {
            // Each callback notes whether it ran on the main thread before storing its result.
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            this.configuration = configuration
        }

        override fun onInitializationFailed(error: CloudXError) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            this.error = error
        }

        /**
         * True once either callback has run.
         */
        val settled get() = configuration != null || error != null
    }

    @get:Rule val session = SdkTestSession()
    private val backend get() = session.backend
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Holds only the SDKs built by sdk(), which are deinitialized after each test.
     */
    private val sdks = mutableListOf<CXSdk>()

    @After
    fun tearDown() = sdks.forEach { it.deinitialize() }

    private fun config(key: String = KEY) = CloudXInitializationConfiguration.builder(key).build()

    /** A separate SDK with short retry waits that no system event cuts short. */
    private fun sdk(retryDelayMs: Long) = CXSdk(
        retryTriggersFactory = { NoTriggers },
        retryDelayMs = { retryDelayMs },
    ).also { sdks += it }

    /**
     * start never calls onTrigger, so a waiting retry starts only when its delay ends or another
     * initialize call cuts it short.
     */
    private object NoTriggers : RetryTriggers {
        override fun start(onTrigger: () -> Unit) = Unit
        override fun stop() = Unit
    }

    private fun await(vararg outcomes: Outcome) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each round runs the listener calls posted to the main looper, then sleeps 10 ms so
        // network work can progress. It gives up after 10 seconds.
        while (!outcomes.all { it.settled } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("initialization settled", outcomes.all { it.settled })
    }

    private fun initialize(key: String = KEY): Outcome =
        Outcome().also { CloudX.initialize(context, config(key), it); await(it) }

    @Test
    fun initializeAsksTheInitServerAndReportsSuccessOnTheMainThread() {
        val outcome = initialize()

        assertEquals("US", outcome.configuration!!.countryCode)
        assertTrue(outcome.onMainThread)
        assertTrue(CXSdk.instance.initState.value is InitializationState.Initialized)
        // Exactly one /init request is sent. It is a POST with the key as bearer token and payload
        // version header "3", and its JSON body's bundle is the app's package name.
        val request = backend.requestsTo("/init").single()
        assertEquals("POST", request.method)
        assertEquals("Bearer $KEY", request.headers["authorization"])
        assertEquals("3", request.headers["x-cloudx-payload-version"])
        assertEquals(context.packageName, org.json.JSONObject(request.body).getString("bundle"))
    }

    @Test
    fun blankKeyFailsAtOnceAndALaterGoodKeySucceeds() {
        // A blank key fails before any request is sent. The shared SDK then initializes normally
        // with a valid key.
        val blank = initialize("  ")
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, blank.error!!.code)
        assertTrue(backend.requestsTo("/init").isEmpty())

        assertTrue(initialize().configuration != null)
    }

    @Test
    fun refusedKeyDisabledSdkAndMissingAuctionEndpointEndInitWithoutRetry() {
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, initialize("unknown-key").error!!.code)

        // A 204 answer carrying the SDK_DISABLED status header disables the SDK.
        backend.enqueueAnswer("/init", Answer(204, mapOf("X-CloudX-Status" to "SDK_DISABLED")))
        assertEquals(CloudXErrorCode.SDK_DISABLED, initialize().error!!.code)

        // A 200 answer with empty bidders and adUnits fails as NETWORK_INVALID_RESPONSE.
        backend.enqueueAnswer("/init", Answer(200, body = """{"bidders": [], "adUnits": []}"""))
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, initialize().error!!.code)

        // Three requests for three attempts means none was retried, and the state falls back to
        // Uninitialized.
        assertEquals(3, backend.requestsTo("/init").size)
        assertTrue(CXSdk.instance.initState.value is InitializationState.Uninitialized)
    }

    @Test
    fun serverErrorIsRetriedWithBackoffThenSucceeds() {
        // Two server errors are queued, so the third request gets the default answer. With 50 ms
        // waits, the retries end quickly.
        backend.enqueueAnswer("/init", Answer(500))
        backend.enqueueAnswer("/init", Answer(503))
        val outcome = Outcome()
        sdk(retryDelayMs = 50).initialize(context, config(), outcome)
        await(outcome)

        assertNull(outcome.error)
        // Three requests: two failures and then the success.
        assertEquals(3, backend.requestsTo("/init").size)
    }

    @Test
    fun secondInitializeCutsTheRetryWaitShortAndBothHearTheOutcome() {
        backend.enqueueAnswer("/init", Answer(500))
        // A 60-second wait that the test never sits through.
        val sdk = sdk(retryDelayMs = 60_000)
        val first = Outcome()
        sdk.initialize(context, config(), first)
        backend.awaitRequests("/init")
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until the first request has failed and the SDK is in its retry wait.
        while (!sdk.initRetrying.value && System.currentTimeMillis() < deadline) Thread.sleep(10)

        val second = Outcome()
        // This second call ends the wait early.
        sdk.initialize(context, config(), second)
        await(first, second)

        assertTrue(first.configuration != null && second.configuration != null)
        // Two requests: the failed first one and one retry that answers both listeners.
        assertEquals(2, backend.requestsTo("/init").size)
    }

    @Test
    fun deinitializeThenInitializeAgainStartsANewSession() {
        initialize()
        val firstSession = CXSdk.instance.sdkContext
        // Resets the shared instance to Uninitialized.
        CXDebugConfig.deinitialize()
        assertSame(InitializationState.Uninitialized, CXSdk.instance.initState.value)

        assertTrue(initialize().configuration != null)
        // Initializing again builds a new sdkContext object and sends a second /init.
        assertTrue(CXSdk.instance.sdkContext !== firstSession)
        assertEquals(2, backend.requestsTo("/init").size)
    }

    @Test
    fun startupInitializerRunsFromTheManifestProvider() {
        var installed = false
        // The engine runs posted blocks at once and drops delayed ones. It marks installed when
        // activity callbacks are registered.
        AppForeground.setEngineForTest(
            AppForeground.Engine(
                ownerLifecycle = { LifecycleRegistry.createUnsafe(ProcessLifecycleOwner.get()) },
                processImportance = { RunningAppProcessInfo.IMPORTANCE_FOREGROUND },
                mainThread = object : AppForeground.MainThread {
                    override fun isCurrent() = true
                    override fun post(block: () -> Unit) = block()
                    override fun postDelayed(delayMs: Long, runnable: Runnable) = Unit
                    override fun removeCallbacks(runnable: Runnable) = Unit
                },
                registerActivityCallbacks = { _, _ -> installed = true },
                unregisterActivityCallbacks = { _, _ -> },
            ),
        )
        try {
            // Creating androidx.startup's InitializationProvider under this authority runs the
            // manifest's initializers as app start would.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "mygame.unity.plugin.androidx-startup")
            assertTrue("CloudXStartupInitializer installed AppForeground", installed)
        } finally {
            // Restores the engine so that later tests use the real one.
            AppForeground.resetForTest()
        }
    }

    private companion object {
        const val KEY = "cloudx-test-app-key"
    }
}
