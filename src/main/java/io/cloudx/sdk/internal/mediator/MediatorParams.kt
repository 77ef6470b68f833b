/*
 * Parameter objects handed to mediation plug-ins, each implementing one of the public CloudX
 * mediator interfaces. The per-format creation params extend AdParams with the context, server
 * extras and logger, and add the ad unit id, plus the view size for ad views. Load params carry
 * the optional floor, and ad view and native loads also carry placement and custom data. Show
 * params pair the activity with the same two strings.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewSize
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

/* The parameter classes MediatorParamsFactory builds, in its argument order. */

internal class InitParams(
    context: Context,
    serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXMediatorInitParams

/**
 * Not an AdParams: it has no server extras, only the context, the privacy settings and a logger.
 */
internal class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams

/**
 * Carries the floor only; unlike AdViewLoadParams and NativeLoadParams, it has no placement or
 * custom data.
 */
internal class LoadParams(override val floor: CloudXMediatorFloor?) : CloudXMediatorLoadParams

/**
 * For these params, placement and custom data arrive at show time together with the activity.
 */
internal class ShowParams(
    override val activity: Activity,
    override val placement: String?,
    override val customData: String?,
) : CloudXMediatorShowParams

/**
 * InterstitialParams, RewardedParams, AppOpenParams and NativeParams hold the same fields; only
 * the interface each implements tells the plug-in which format is requested.
 */
internal class InterstitialParams(context: Context, override val adUnitId: String, serverExtras: Bundle, logger: CloudXLogger) :
    AdParams(context, serverExtras, logger), CloudXInterstitialMediatorParams

internal class RewardedParams(context: Context, override val adUnitId: String, serverExtras: Bundle, logger: CloudXLogger) :
    AdParams(context, serverExtras, logger), CloudXRewardedMediatorParams

internal class AppOpenParams(context: Context, override val adUnitId: String, serverExtras: Bundle, logger: CloudXLogger) :
    AdParams(context, serverExtras, logger), CloudXAppOpenMediatorParams

internal class NativeParams(context: Context, override val adUnitId: String, serverExtras: Bundle, logger: CloudXLogger) :
    AdParams(context, serverExtras, logger), CloudXNativeAdMediatorParams

/**
 * The only creation params that carry a size.
 */
internal class AdViewParams(
    context: Context,
    override val adUnitId: String,
    override val adViewSize: CloudXAdViewSize,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXAdViewMediatorParams

internal class AdViewLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?,
) : CloudXAdViewMediatorLoadParams

internal class NativeLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?,
) : CloudXNativeAdMediatorLoadParams
