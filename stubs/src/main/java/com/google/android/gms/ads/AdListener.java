// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdOpened() {}
    public void onAdImpression() {}
}
