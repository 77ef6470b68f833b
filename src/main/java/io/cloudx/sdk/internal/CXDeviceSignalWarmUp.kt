package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceMemoryInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Warms up the on-device signal providers that feed the auction request.
 *
 * Each provider gets its own coroutine launch on a dedicated background scope, so
 * the warm-up work runs in parallel and never blocks the caller.
 */
internal object CXDeviceSignalWarmUp {

    /**
     * Background thread pool kept separate from the SDK's other dispatchers. Its daemon
     * threads time out after [KEEP_ALIVE_SECONDS] of idleness.
     */
    private val warmUpDispatcher: CoroutineDispatcher =
        ThreadPoolExecutor(
            WARM_UP_THREADS,
            WARM_UP_THREADS,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            ThreadFactory { runnable -> Thread(runnable, "CXSdkWarmUp").apply { isDaemon = true } }
        ).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()

    /**
     * Background scope for warm-up work; every provider is launched here separately.
     */
    private val warmUpScope: CoroutineScope =
        ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    /**
     * Cancels running and queued warm-ups but leaves the scope alive, so later launches still run.
     * A launch still waiting in the queue never starts its body.
     */
    fun cancelPending() {
        warmUpScope.coroutineContext.cancelChildren()
    }

    /**
     * Returns at once. The block runs on a warm-up thread and is dropped by cancelPending if it
     * has not started yet.
     */
    fun execute(block: () -> Unit) {
        warmUpScope.launch {
            block()
        }
    }

    /**
     * This is separate from the seedFromCache launch in warmImmediate, so the two calls can run at
     * the same time on different threads.
     */
    fun resolveUserAgent(appContext: Context) {
        warmUpScope.launch {
            UserAgentProvider.instance(appContext).warmUp()
        }
    }

    /**
     * Warms the WebView info and device memory providers.
     */
    fun warmForeground(appContext: Context) {
        warmUpScope.launch {
            WebViewInfoProvider.instance(appContext).warmUp()
        }
        warmUpScope.launch {
            DeviceMemoryInfoProvider.instance(appContext).warmUp()
        }
    }

    /**
     * Kicks the signal providers that the first auction depends on, overlapping their work
     * instead of serializing it.
     */
    fun warmImmediate(appContext: Context) {

        // Touch `instance` so the provider gets created ahead of the first auction.
        warmUpScope.launch {
            // The returned instance is discarded because only its creation matters here.
            ConnectionInfoProvider.instance(appContext)
        }

        // Seed the user agent from its cache off the caller's thread.
        warmUpScope.launch {
            UserAgentProvider.instance(appContext).seedFromCache()
        }

        // Start resolving the advertising id now, so it overlaps the other warm-ups.
        warmUpScope.launch {
            AdvertisingIdProvider.instance(appContext).warmUp()
        }


        warmUpScope.launch {
            AppSetIdProvider.instance(appContext).warmUp()
        }

        warmUpScope.launch {
            MobileCarrierProvider.instance(appContext).warmUp()
        }

        warmUpScope.launch {
            AppInfoProvider.instance(appContext).warmUp()
        }

        warmUpScope.launch {
            InstallIdProvider.instance(appContext).warmUp()
        }
    }

    /**
     * The core threads may time out too, so after 10 idle seconds the pool holds no threads and
     * the next launch starts a new one.
     */
    private const val KEEP_ALIVE_SECONDS = 10L
    /**
     * warmImmediate launches seven jobs, so at most four run and the rest wait in the unbounded
     * queue.
     */
    private const val WARM_UP_THREADS = 4
}
