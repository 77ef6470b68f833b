package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.testing.CXDebugConfig
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The SDK's shared OkHttp client: the resilient resolver, per-call metrics and the debug
 * interceptors set in [CXDebugConfig] before first use.
 */
@Suppress("DEPRECATION")
internal object CloudXHttpClient {
    val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(CloudXResilientDns)
            .eventListenerFactory(OkHttpMetricsEventListener.factory())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .apply { CXDebugConfig.debugHttpInterceptors.forEach { addInterceptor(it) } }
            .build()
    }
}
