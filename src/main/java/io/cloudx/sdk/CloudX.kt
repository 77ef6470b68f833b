package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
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
        CXSdk.instance.initialize(context, configuration, listener)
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

    /** Messages below [level] are not logged. */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        CXLogger.minLogLevel = level
    }
}
