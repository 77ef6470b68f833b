/*
 * Reports the installed WebView package's version name through a WarmSignal, with one instance per
 * ContextSingleton. A thrown exception or a missing package yields an empty string.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebView
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal

/** The installed WebView package's version; "" when unknown. */
internal class WebViewInfoProvider : WarmSignal<String>() {
    override fun read(): String = runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull().orEmpty()

    companion object {
        private val singleton = ContextSingleton { WebViewInfoProvider() }
        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
