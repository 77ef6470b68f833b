package io.cloudx.sdk.testing

import android.content.Context
import android.os.Looper
import io.cloudx.backend.CloudXBackendStub
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Each test's backend stand-in as the init server; after the test, the SDK deinitialized and the stand-in stopped. */
class SdkTestSession : ExternalResource() {
    lateinit var backend: CloudXBackendStub

    override fun before() {
        backend = CloudXBackendStub.start()
        CXDebugConfig.initServer = CXInitServer.Custom(backend.initUrl)
    }

    override fun after() {
        CXDebugConfig.deinitialize()
        CXDebugConfig.initServer = CXInitServer.Production
        backend.stop()
    }

    /** `CloudX.initialize` against the stand-in, until it has succeeded and [ready] holds. */
    fun initialize(context: Context, ready: () -> Boolean = { true }) {
        var done = false
        CloudX.initialize(context, CloudXInitializationConfiguration.builder("cloudx-test-app-key").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { done = true }
            override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.message)
        })
        awaitMain { done && ready() }
    }
}

/** Runs the main looper until [condition] holds, for ten seconds at most. */
internal fun awaitMain(message: () -> Any? = { "" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("condition reached ${message()}", condition())
}
