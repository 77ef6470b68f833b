package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/**
 * Entry point of the CloudX SDK.
 */
object CloudX {

    /**
     * Initializes the SDK; [listener] hears the outcome on the main thread.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        MediationDebugger.pluginVersion = configuration.pluginVersion
        CXSdk.instance.initialize(context, configuration, listener)
    }

    /** Opens the mediation debugger's screens over [context]; they close at once before the SDK is initialized. */
    @JvmStatic
    fun showMediationDebugger(context: Context) {
        MediationDebugger.open(context)
    }

    /**
     * Reports revenue of an impression the app accounted for itself; it reaches the revenue
     * endpoint when the config turns revenue tracking on, and is dropped otherwise.
     */
    @JvmStatic
    fun reportRevenue(revenueData: CloudXRevenueData) {
        CXSdk.instanceOrNull?.sdkContext?.sessionServices?.optionalServices?.ilrdTracker?.reportPublisherRevenue(revenueData)
    }

    /**
     * Races [bids] for [adUnitId] in the arbiter auction; [listener] hears the winner (null when no
     * bid can win) on the main thread. Without an arbiter the highest plaintext bid wins.
     */
    @JvmStatic
    fun runArbiter(adUnitId: String, bids: List<CloudXArbiterBid>, listener: CloudXArbiterListener) {
        val arbiter = CXSdk.instanceOrNull?.sdkContext?.sessionServices?.optionalServices?.arbiterService
        ThreadUtils.createIOScope("Arbiter").launch {
            val winner = arbiter?.arbitrate(adUnitId, bids) ?: highestPlaintextBid(bids)
            ThreadUtils.runOnMain { listener.onArbiterResult(winner) }
        }
    }

    /**
     * A loader of native ads for [adUnitId]. Its ads render into views the app builds with their own
     * context, so [context] is not held.
     */
    @JvmStatic
    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader = CXNativeAdLoader(adUnitId)

    /** An interstitial ad of [adUnitId]; [context] is not held, the ad shows over the activity given to show. */
    @JvmStatic
    fun createInterstitialAd(context: Context, adUnitId: String): CloudXInterstitialAd = CXInterstitialAd(adUnitId)

    /** A rewarded ad of [adUnitId]; [context] is not held, the ad shows over the activity given to show. */
    @JvmStatic
    fun createRewardedAd(context: Context, adUnitId: String): CloudXRewardedAd = CXRewardedAd(adUnitId)

    /** An app-open ad of [adUnitId]; [context] is not held, the ad shows over the activity given to show. */
    @JvmStatic
    fun createAppOpenAd(context: Context, adUnitId: String): CloudXAppOpenAd = CXAppOpenAd(adUnitId)

    /** A banner ad view for [adUnitId], sized by [configuration]'s adaptive settings when given. */
    @JvmStatic
    @JvmOverloads
    fun createBanner(
        context: Context,
        adUnitId: String,
        configuration: CloudXAdViewConfiguration = CloudXAdViewConfiguration.builder().build(),
    ): CloudXAdView = CXAdView(context, adUnitId, AdType.AdView.Banner, configuration)

    /** A 300x250 MREC ad view for [adUnitId]. */
    @JvmStatic
    @JvmOverloads
    fun createMREC(
        context: Context,
        adUnitId: String,
        configuration: CloudXAdViewConfiguration = CloudXAdViewConfiguration.builder().build(),
    ): CloudXAdView = CXAdView(context, adUnitId, AdType.AdView.MREC, configuration)

    /** Messages below [level] are not logged. */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        CXLogger.minLogLevel = level
    }

    /** Whether the user gave consent, for the bid requests and the mediators; cleared on deinitialize. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean) {
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    /** Whether the user is under age (child-directed treatment), for the bid requests and the mediators; cleared on deinitialize. */
    @JvmStatic
    fun setIsAgeRestrictedUser(isAgeRestrictedUser: Boolean) {
        ManualPrivacyState.isAgeRestrictedUser = isAgeRestrictedUser
    }

    /** Whether the user's data must not be sold, for the bid requests and the mediators; cleared on deinitialize. */
    @JvmStatic
    fun setIsDoNotSell(isDoNotSell: Boolean) {
        ManualPrivacyState.isDoNotSell = isDoNotSell
    }
}
