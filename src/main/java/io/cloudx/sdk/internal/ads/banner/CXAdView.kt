/*
 * Builds an AdViewManager on the first successful loadOnce from the live SDK context and config,
 * and then acts as that manager's container and visibility source. The visible flow follows window
 * attachment and isShown, and the manager reads it to time refresh. onAdd and onRemove put each
 * fill's view into and out of this layout. Failures before a manager exists go straight to the
 * listener, and after that the listener is mirrored into the manager. destroy is final: later
 * loadOnce calls are refused.
 */
package io.cloudx.sdk.internal.ads.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewConfiguration
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdFactoryIsFailed
import io.cloudx.sdk.internal.initialization.AdFactoryIsReady
import io.cloudx.sdk.internal.initialization.awaitAdapterInitOutcome
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The [CloudXAdView] of a banner or MREC ad unit: the slot its ads show in, and the visibility that
 * auto refresh waits for. Its [AdViewManager] is built by the first [loadOnce] in the SDK's session.
 */
@SuppressLint("ViewConstructor")
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
    private val configuration: CloudXAdViewConfiguration = CloudXAdViewConfiguration.builder().build(),
) : FrameLayout(context), CloudXAdView, CXAdViewContainer {
    private val logger = CXLogger.forAdUnit(tag = "CXAdView", adUnitId = adUnitId)
    /**
     * Starts false, so refresh does not count time before the view is attached and shown.
     */
    private val visible = MutableStateFlow(false)
    private var listener: CloudXAdViewListener? = null
    private var manager: AdViewManager? = null
    private var destroyed = false

    override fun setListener(listener: CloudXAdViewListener?) {
        this.listener = listener
        // A listener set after loadOnce still reaches the running manager.
        manager?.listener = listener
    }

    override fun loadOnce(autoRefreshDisabled: Boolean) {
        // A failed attempt leaves manager null, so loadOnce can be called again once the SDK or ad
        // unit is available.
        if (destroyed || manager != null) return logger.w("loadOnce: already loading, or destroyed")
        val sdkContext = CXSdk.instanceOrNull?.sdkContext ?: return fail(CloudXErrorCode.NOT_INITIALIZED.toCloudXError())
        // Only a banner or MREC ad unit in the current config passes; an unknown id or one of
        // another type fails.
        val adUnit = sdkContext.configService.store.current.config.adUnits[adUnitId] as? Config.AdUnit.AdView
            ?: return fail(CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("No banner or MREC ad unit '$adUnitId'"))
        // The autoRefreshDisabled argument becomes autoRefreshStoppedAtStart, which the manager
        // reads at its first load, separately from the ad unit's configured autoRefreshDisabled.
        manager = createFactory(sdkContext).createAdViewManager(
            context = context,
            adUnit = adUnit,
            adType = adType,
            adViewContainer = this,
            bannerVisibility = visible,
            placementProvider = { "" },
            customDataProvider = { "" },
            pubBidRequestExtrasProvider = { emptyMap() },
            adaptiveRequestProvider = { DefaultAdaptiveRequestProvider(configuration) },
            autoRefreshStoppedAtStart = { autoRefreshDisabled },
        ).also {
            // The listener is set before load, so the first outcome reaches it.
            it.listener = listener
            it.load()
        }
    }

    override fun destroy() {
        destroyed = true
        // Destroying the manager releases the shown ad, which removes its view through onRemove.
        manager?.destroy()
        manager = null
        listener = null
    }

    private fun fail(error: CloudXError) {
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /**
     * The fill's view fills this layout.
     */
    override fun onAdd(view: View) = addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    override fun onRemove(view: View) = removeView(view)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateVisible()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Set directly rather than through updateVisible, because the view still counts as
        // attached while this callback runs.
        visible.value = false
    }

    /**
     * Android also calls this when an ancestor's visibility changes, so hiding a parent pauses
     * refresh.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateVisible()
    }

    /** Visible while attached with it and its parents shown. */
    private fun updateVisible() {
        // For example, attached under a GONE parent gives false.
        visible.value = isAttachedToWindow && isShown
    }

    private fun createFactory(sdkContext: CXSdkContext): AdViewManagerFactory {
        // Throws IllegalArgumentException if the initialized context has no session services.
        val services = requireNotNull(sdkContext.sessionServices) { "An initialized SDK has its session services" }
        // The ready, failed and await lambdas all read the same adapterReadiness from services.
        return AdViewManagerFactory(
            appKey = services.appKey,
            configStore = sdkContext.configService.store,
            adapterFactories = services.adapterFactories,
            sessionMetricsTracker = services.sessionMetricsTracker,
            eventTelemetryTracker = sdkContext.eventTelemetryTracker,
            metricsTelemetryTracker = sdkContext.metricsTelemetryTracker,
            bidSignalsProvider = services.bidSignalsProvider,
            bidTokenRefiller = services.bidTokenRefiller,
            realizedPriceFeed = services.realizedPriceFeed,
            waterfallStartCoordinator = sdkContext.waterfallStartCoordinator,
            currentAdapterReady = AdFactoryIsReady(services.adapterReadiness),
            currentAdapterInitFailed = AdFactoryIsFailed(services.adapterReadiness),
            awaitAdapterInitConcluded = { network -> awaitAdapterInitOutcome(services.adapterReadiness, network) },
            mediatorFactories = services.mediatorFactories,
            orchestratorImpressionRegistry = services.orchestratorImpressionRegistry,
        )
    }
}
