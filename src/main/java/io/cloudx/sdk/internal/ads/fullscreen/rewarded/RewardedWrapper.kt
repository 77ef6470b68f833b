/*
 * Declares the rewarded wrapper type and the events its fills emit. It has the same set as the
 * other fullscreen formats plus a reward event.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenWrapper

/** A loaded rewarded fill: an adapter's or a mediator's. */
internal interface RewardedWrapper : FullscreenWrapper<RewardedWrapperEvent>

/**
 * Every event carries the CloudXAd it concerns; Error adds the CloudXError.
 */
internal sealed class RewardedWrapperEvent(val ad: CloudXAd) {
    class Load(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Show(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Click(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Hide(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Impression(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class RevenuePaid(ad: CloudXAd) : RewardedWrapperEvent(ad)
    class Error(ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent(ad)
    /**
     * The one event the other fullscreen formats lack; it carries the CloudXReward reported for
     * this ad.
     */
    class Reward(ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent(ad)
}
