// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** The stand-in's ad source: a Google-format ad unit id fills; an empty or unknown one fails. */
public final class StubAdServer {
    private StubAdServer() {}

    /** Null when {@code adUnitId} fills, else the load error. */
    public static LoadAdError check(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Ad unit id is empty", "com.google.android.gms.ads", null);
        }
        if (!adUnitId.matches("ca-app-pub-\\d+/\\d+") && !adUnitId.matches("/\\d+/.+")) {
            return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for unknown ad unit " + adUnitId, "com.google.android.gms.ads", new ResponseInfo(null));
        }
        return null;
    }

    public static ResponseInfo filled() { return new ResponseInfo(new AdapterResponseInfo("AdMob Network", "AdMob (default)")); }

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
