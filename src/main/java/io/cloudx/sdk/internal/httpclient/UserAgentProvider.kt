package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * The WebView user agent sent with ad requests. [seedFromCache] serves the last resolved value at
 * once; [warmUp] resolves the current one (slow: it loads WebView) and keeps it for the next run.
 * Until either has run, the system's HTTP agent is served.
 */
internal class UserAgentProvider(private val context: Context, private val store: DeviceIdStore) {
    @Volatile
    private var userAgent: String? = null

    fun seedFromCache() {
        if (userAgent == null) userAgent = store.getString(KEY)
    }

    fun warmUp() {
        val resolved = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull() ?: return
        userAgent = resolved
        store.putString(KEY, resolved)
    }

    fun get(): String = userAgent ?: System.getProperty("http.agent").orEmpty()

    companion object {
        private const val KEY = "user_agent"
        private val singleton = ContextSingleton { UserAgentProvider(it, DeviceIdStore.instance(it)) }
        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
