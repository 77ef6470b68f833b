/*
 * Builds the parameter objects handed to mediator adapters, each returned through its public
 * interface type rather than its concrete class. Callers pass raw inputs such as context, server
 * extras and ad unit id, and get back one immutable-looking bundle per call. Setup calls attach a
 * logger keyed only by component, while ad-unit calls attach one keyed by both component and ad
 * unit id. Load and show calls attach no logger at all.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorParams
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

internal object MediatorParamsFactory {

    /**
     * The logger comes from the component name alone, since initialization is not tied to any ad
     * unit; the listener is passed through so the adapter can report the outcome of
     * initialization.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams = InitParams(
        context,
        serverExtras,
        testMode,
        listener,
        CXLogger.forComponent(component),
    )

    /**
     * Privacy settings are forwarded as given, with a component-scoped logger like the one used
     * for initialization.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams = PrivacyParams(
        context,
        settings,
        CXLogger.forComponent(component),
    )

    /**
     * With no argument the floor is null, so a caller that has no price floor can build load
     * params without naming one.
     */
    fun createLoadParams(
        floor: CloudXMediatorFloor? = null,
    ): CloudXMediatorLoadParams = LoadParams(floor)

    /**
     * The logger is built from both the component and adUnitId, so log lines can be told apart per
     * ad unit; the rewarded, app-open, ad-view and native builders below follow the same scheme.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams = InterstitialParams(
        context,
        adUnitId,
        serverExtras,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Takes an Activity rather than a plain Context, because showing needs a foreground screen;
     * placement and customData may be null.
     */
    fun createShowParams(
        activity: Activity,
        placement: String?,
        customData: String?,
    ): CloudXMediatorShowParams = ShowParams(activity, placement, customData)

    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams = RewardedParams(
        context,
        adUnitId,
        serverExtras,
        CXLogger.forAdUnit(component, adUnitId),
    )

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXAppOpenMediatorParams = AppOpenParams(
        context,
        adUnitId,
        serverExtras,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Unlike createLoadParams, floor has no default here, so callers must pass null explicitly
     * when there is no floor.
     */
    fun createAdViewLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXAdViewMediatorLoadParams = AdViewLoadParams(floor, placement, customData)

    /**
     * Differs from the other ad-unit builders only in carrying the requested adViewSize.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adViewSize: CloudXAdViewSize,
        serverExtras: Bundle,
        component: String,
    ): CloudXAdViewMediatorParams = AdViewParams(
        context,
        adUnitId,
        adViewSize,
        serverExtras,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Carries the same three values as the ad-view load params, but returns the native-ad
     * interface type.
     */
    fun createNativeLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXNativeAdMediatorLoadParams = NativeLoadParams(floor, placement, customData)

    fun createNativeParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXNativeAdMediatorParams = NativeParams(
        context,
        adUnitId,
        serverExtras,
        CXLogger.forAdUnit(component, adUnitId),
    )
}
