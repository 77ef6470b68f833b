// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import com.google.android.gms.ads.StubFullScreenAd;

public class InterstitialAd extends StubFullScreenAd {
    public InterstitialAd(String adUnitId) { super(adUnitId); }

    public void show(Activity activity) { showOver(activity, null); }
}
