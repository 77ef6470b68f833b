/*
 * Finds and initializes the mediation plug-ins named by the config and builds the wrappers that
 * load plan attempts go through. loadMediatorFactories gives each found plug-in its privacy params
 * first, then its init params, and collects it into a MediatorFactories map keyed by mediator
 * name. The wrapper factories look up an attempt's mediator in that map and fail with
 * MEDIATOR_INVALID_CONFIGURATION when it is absent. Otherwise they build the matching params from
 * the attempt's extras and the component name "<mediatorName>Mediator", and wrap the plug-in's ad
 * object together with the lifecycle tracker.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

/** The session's mediation plug-ins by mediator name. */
internal class MediatorFactories(private val byName: Map<String, CloudXMediatorFactory>) {
    /**
     * Null when no plug-in was kept under that exact name.
     */
    operator fun get(mediatorName: String): CloudXMediatorFactory? = byName[mediatorName]

    companion object {
        /**
         * With no plug-ins, every lookup returns null, so every attempt fails with the missing
         * plug-in error.
         */
        fun empty() = MediatorFactories(emptyMap())
    }
}

/**
 * Finds the plug-in of each of the config's [mediators], the object
 * `io.cloudx.mediator.<mediatorName>.MediatorFactory`, and initializes it with its init data and
 * the app's privacy choices. A mediator without a plug-in is left out; its attempts fail.
 */
internal fun loadMediatorFactories(
    context: Context,
    mediators: List<Config.Mediator>,
    testMode: Boolean,
    tracker: MetricsTelemetryTracker?,
): MediatorFactories {
    val logger = CXLogger.forComponent("MediatorFactories")
    // The flags are read once here, so a later change to ManualPrivacyState is not passed on to
    // the plug-ins by this function.
    val privacy = CloudXMediatorPrivacySettings(
        ManualPrivacyState.hasUserConsent,
        ManualPrivacyState.isAgeRestrictedUser,
        ManualPrivacyState.isDoNotSell,
    )
    return MediatorFactories(
        mediators.mapNotNull { mediator ->
            val name = mediator.mediatorName
            // A class that fails to load, or one that is not a CloudXMediatorFactory, leaves this
            // mediator out of the map.
            val factory = AdapterObjectLoader.load("io.cloudx.mediator.$name.MediatorFactory", logger, tracker)
                as? CloudXMediatorFactory ?: return@mapNotNull null
            val component = "${name}Mediator"
            // Privacy goes in before initialize, so the plug-in already holds the app's choices
            // when it starts.
            factory.updatePrivacy(MediatorParamsFactory.createPrivacyParams(context, privacy, component))
            // The listener only logs. A plug-in whose initialization fails stays in the map,
            // because the outcome does not affect whether it is kept.
            val listener = object : CloudXMediatorInitListener {
                override fun onInitialized() = logger.i("Mediator $name initialized")
                override fun onInitializationFailed(error: CloudXError) =
                    logger.w("Mediator $name failed to initialize: ${error.message}")
            }
            factory.initialize(MediatorParamsFactory.createInitParams(context, mediator.initData, testMode, listener, component))
            // If two mediators share a name, toMap keeps the later one.
            name to factory
        }.toMap(),
    )
}

private fun missingPlugin(attempt: Config.MediatorAttempt): CXResult.Failure =
    CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure("No mediation plug-in for '${attempt.mediatorName}'")

/** Builds the banner or MREC wrapper of one load plan attempt through its mediator's plug-in. */
internal class MediatorAdViewWrapperFactory(
    private val context: Context,
    private val factories: MediatorFactories,
) {
    fun create(
        adUnitId: String,
        adViewSize: CloudXAdViewSize,
        attempt: Config.MediatorAttempt,
        lifecycleTracker: MediatorAdLifecycleTracker,
        adViewContainer: CXAdViewContainer,
        placement: String?,
        customData: String?,
    ): CXResult<AdViewWrapper> {
        // A new ad view object is created on every create call; nothing is cached per attempt.
        val factory = factories[attempt.mediatorName] ?: return missingPlugin(attempt)
        val params = MediatorParamsFactory.createAdViewParams(
            context, adUnitId, adViewSize, attempt.mediatorExtras, "${attempt.mediatorName}Mediator",
        )
        // createAdView runs before the wrapper is built, so an exception it throws leaves create
        // as is rather than becoming a Failure.
        return AdViewMediatorWrapper(
            adUnitId, attempt.mediatorName, factory.createAdView(params), lifecycleTracker, adViewContainer, placement, customData,
        ).toSuccess()
    }
}

/** Builds the full-screen wrapper of one load plan attempt through its mediator's plug-in. */
internal class MediatorFullscreenWrapperFactory<out W>(
    private val createWrapper: (
        factory: CloudXMediatorFactory,
        context: Context,
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        extras: Bundle,
        lifecycleTracker: MediatorAdLifecycleTracker,
    ) -> W,
) {
    /**
     * The plug-in map is passed on each call rather than held, so the shared presets below work
     * with whatever map the caller has.
     */
    fun create(
        context: Context,
        factories: MediatorFactories,
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        lifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<W> {
        val factory = factories[attempt.mediatorName] ?: return missingPlugin(attempt)
        // As in the ad view factory, a throwing plug-in creation call propagates instead of
        // becoming a Failure.
        return createWrapper(factory, context, adUnitId, attempt, attempt.mediatorExtras, lifecycleTracker).toSuccess()
    }

    companion object {
        /**
         * The presets differ only in the params builder and the plug-in method they call; each
         * passes the attempt's mediatorExtras as the server extras.
         */
        val interstitial = MediatorFullscreenWrapperFactory { factory, context, adUnitId, attempt, extras, tracker ->
            val params = MediatorParamsFactory.createInterstitialParams(context, adUnitId, extras, "${attempt.mediatorName}Mediator")
            InterstitialMediatorWrapper(adUnitId, attempt.mediatorName, factory.createInterstitial(params), tracker)
        }
        val rewarded = MediatorFullscreenWrapperFactory { factory, context, adUnitId, attempt, extras, tracker ->
            val params = MediatorParamsFactory.createRewardedParams(context, adUnitId, extras, "${attempt.mediatorName}Mediator")
            RewardedMediatorWrapper(adUnitId, attempt.mediatorName, factory.createRewarded(params), tracker)
        }
        val appOpen = MediatorFullscreenWrapperFactory { factory, context, adUnitId, attempt, extras, tracker ->
            val params = MediatorParamsFactory.createAppOpenParams(context, adUnitId, extras, "${attempt.mediatorName}Mediator")
            AppOpenMediatorWrapper(adUnitId, attempt.mediatorName, factory.createAppOpen(params), tracker)
        }
    }
}
