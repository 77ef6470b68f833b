// Stand-in for SafeDK (brand-safety instrumentation, not served on Maven Central): only the members the project calls.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
    private CreativeInfoManager() {}

    /** Told of each resource an ad WebView loads; records nothing here. */
    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {}

    /** Sees an ad WebView's response and hands it back unchanged. */
    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view, WebResourceRequest request, WebResourceResponse response) {
        return response;
    }
}
