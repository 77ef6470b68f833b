// Stand-in for SafeDK (brand-safety instrumentation, not served on Maven Central): only the members the project calls.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    /** Told of each activity an SDK screen starts; records nothing here. */
    public static void detectAdClick(Intent intent, String sdkPackage) {}

    /** Told when an ad WebView starts a page; records nothing here. */
    public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {}

    /** Told of an ad WebView's load error; records nothing here. */
    public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description, String failingUrl) {}

    /** Told of an ad WebView's load error; records nothing here. */
    public static void onWebViewReceivedError(String sdkPackage, WebView view, WebResourceRequest request, WebResourceError error) {}

    /** Told of an ad WebView's navigation decision; records nothing here. */
    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, String url, boolean overridden) {}

    /** Told of an ad WebView's navigation decision; records nothing here. */
    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, WebResourceRequest request, boolean overridden) {}
}
