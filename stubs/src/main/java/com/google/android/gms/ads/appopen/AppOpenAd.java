// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import com.google.android.gms.ads.StubFullScreenAd;

public class AppOpenAd extends StubFullScreenAd {
    public AppOpenAd(String adUnitId) { super(adUnitId); }

    public void show(Activity activity) { showOver(activity, null); }
}
