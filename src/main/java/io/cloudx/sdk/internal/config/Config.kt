package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * The SDK config served by the init server (see ConfigParser.kt for its JSON form).
 * Endpoint URLs that are null switch the matching optional service off.
 */
internal data class Config(
    val auctionEndpointUrl: String,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    val mediators: List<Mediator>,
    val deviceConfig: DeviceConfig = DeviceConfig(),
    val configRevision: ConfigRevision? = null,
    val inSessionConfigApplyEnabled: Boolean? = null,
    val accountName: String? = null,
    val country: String? = null,
    val metricsEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,
    val neftaInitUrl: String? = null,
    val remoteLogEndpointUrl: String? = null,
    /** The `core` section as JSON text, handed to the native core as is. */
    val coreConfigJson: String? = null,
) {
    data class Bidder(
        val initData: Bundle,
        val bidRequestExtrasTimeoutMs: Long? = null,
        val tokenMaxAgeMs: Long? = null,
        val tokenStrategy: TokenStrategy? = null,
    )

    data class DeviceConfig(
        val optimisticLoadingEnabled: Boolean = false,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true,
    )

    /** Settings every ad unit format has. */
    data class AdUnitSettings(
        val id: String,
        val name: String,
        val bidResponseTimeoutMillis: Int,
        val adapterLoadTimeoutMillis: Int,
        val bidRequestMaxRetries: Int,
        val adLoadFallbackTimeoutMillis: Int?,
        val loadPlan: LoadPlan?,
        val cacheEnabled: Boolean = false,
    )

    sealed class AdUnit {
        abstract val settings: AdUnitSettings
        val id: String get() = settings.id
        val name: String get() = settings.name
        val bidResponseTimeoutMillis: Int get() = settings.bidResponseTimeoutMillis
        val adapterLoadTimeoutMillis: Int get() = settings.adapterLoadTimeoutMillis
        val bidRequestMaxRetries: Int get() = settings.bidRequestMaxRetries
        val adLoadFallbackTimeoutMillis: Int? get() = settings.adLoadFallbackTimeoutMillis
        val loadPlan: LoadPlan? get() = settings.loadPlan

        data class Interstitial(override val settings: AdUnitSettings) : AdUnit()
        data class Rewarded(override val settings: AdUnitSettings) : AdUnit()
        data class AppOpen(override val settings: AdUnitSettings) : AdUnit()
        data class Native(override val settings: AdUnitSettings) : AdUnit()

        sealed class AdView : AdUnit() {
            abstract val refreshRateMillis: Int
            abstract val autoRefreshDisabled: Boolean

            data class Banner(
                override val settings: AdUnitSettings,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()

            data class MREC(
                override val settings: AdUnitSettings,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()
        }
    }

    /** A mediator definition from the root `mediators` section. */
    data class Mediator(val mediatorName: String, val initData: Bundle, val hardInitTimeoutMs: Long?)

    data class LoadPlan(val groups: List<LoadGroup>, val postBid: PostBid?)

    data class LoadGroup(val mediators: List<LoadGroupMediator>)

    /** One mediator try in a load plan: a group member or the post bid. */
    sealed class MediatorAttempt {
        abstract val mediatorName: String
        abstract val mediatorDisplayName: String
        abstract val mediatorExtras: Bundle
        abstract val timeoutMs: Long?
        abstract val telemetryPayload: String
    }

    data class LoadGroupMediator(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
        override val telemetryPayload: String,
    ) : MediatorAttempt()

    data class PostBid(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long?,
        override val telemetryPayload: String,
    ) : MediatorAttempt()
}

/** When a bidder's bid token is collected. */
enum class TokenStrategy { AFTER_INIT }

/** The bidder fields that may change in session (compared by value). */
internal data class BidderHotView(
    val bidRequestExtrasTimeoutMs: Long?,
    val tokenMaxAgeMs: Long?,
    val tokenStrategy: TokenStrategy?,
)

internal fun Config.Bidder.hotView(): BidderHotView =
    BidderHotView(bidRequestExtrasTimeoutMs, tokenMaxAgeMs, tokenStrategy)

/** The served config names no auction endpoint: nothing can be bid on, so init fails for good. */
internal class MissingAuctionEndpointException : Exception("Config has no auction endpoint")

/** A structurally invalid `mediators` or `loadPlan` section. */
internal class InvalidMediatorConfigException(message: String) : Exception(message)
