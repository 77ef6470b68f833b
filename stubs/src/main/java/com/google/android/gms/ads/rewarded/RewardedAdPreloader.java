// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.StubPreloader;

public final class RewardedAdPreloader {
    /**
     * Ads are built locally from the ad unit id, where the SDK preloader fetches them from
     * Google's ad servers.
     */
    private static final StubPreloader<RewardedAd> PRELOADER = new StubPreloader<>(RewardedAd::new);

    private RewardedAdPreloader() {}

    public static boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        return PRELOADER.start(preloadId, config, callback);
    }
    public static boolean isAdAvailable(String preloadId) { return PRELOADER.isAdAvailable(preloadId); }
    public static RewardedAd pollAd(String preloadId) { return PRELOADER.pollAd(preloadId); }
    public static boolean destroy(String preloadId) { return PRELOADER.destroy(preloadId); }
    public static void destroyAll() { PRELOADER.destroyAll(); }
}
