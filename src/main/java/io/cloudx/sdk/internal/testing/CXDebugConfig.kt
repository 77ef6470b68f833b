package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import okhttp3.Interceptor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

/**
 * Process-wide debug/test hooks read by SDK internals.
 *
 * NOT part of the SDK's public API. Lives under `internal` and carries
 * `@Deprecated("Internal use only. Do not use.")`.
 */
@Deprecated("Internal use only. Do not use.")
object CXDebugConfig {
    private val logger: CloudXLogger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Init-server selection; defaults to [CXInitServer.Production].
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Optional control surface used by VAST certification tests to click the CTA
     * and toggle mute.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * Optional asset path of a synthetic bid response. Null when unset.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var syntheticBidResponseAssetPath: String? = null

    /**
     * Optional test override for the package name. Null when unset.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var packageNameOverride: String? = null

    /**
     * Sinkhole-rescue switch, `true` by default. Setting it to `false` bumps
     * [sinkholeRescueEpoch].
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var sinkholeRescueEnabled: Boolean = true
        set(value) {
            // The flag is written before the epoch is bumped, so a reader that sees the new epoch
            // also sees false or a later value.
            field = value
            // The initial value true is stored without running this setter, so
            // sinkholeRescueEpoch, declared further down, is never touched during object init.
            if (!value) {
                // Every assignment of false bumps the epoch, even when the flag is already false.
                // Setting true never bumps it.
                sinkholeRescueEpoch.incrementAndGet()
            }
        }

    /**
     * Extra OkHttp interceptors for debug use. Default is `emptyList()`.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * Monotonic epoch that bumps every time [sinkholeRescueEnabled] is set to `false`.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    val sinkholeRescueEpoch = AtomicInteger()

    /**
     * Whether cleartext OMID verification is allowed. Default `false`.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var allowCleartextOmidVerification: Boolean = false

    /**
     * Optional test-mode override. Null when unset.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    var forceTestMode: Boolean? = null

    /**
     * Whether the SDK should apply an in-session config update.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var inSessionConfigApplyEnabled: Boolean = false

    /**
     * Deinitializes the SDK instance.
     */
    @Deprecated("Internal use only. Do not use.")
    @JvmStatic
    fun deinitialize() {
        logger.i("deinitialize()")
        CXSdk.instance.deinitialize()
    }

    interface VastCertControlSurface {
        fun clickCta()

        fun toggleMuted()
    }
}
