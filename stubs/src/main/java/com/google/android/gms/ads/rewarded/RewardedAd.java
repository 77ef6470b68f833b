// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StubFullScreenAd;

/** Rewards the user with 10 coins once the ad is on screen. */
public class RewardedAd extends StubFullScreenAd {
    public RewardedAd(String adUnitId) { super(adUnitId); }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showOver(activity, () -> listener.onUserEarnedReward(new RewardItem("coins", 10)));
    }
}
