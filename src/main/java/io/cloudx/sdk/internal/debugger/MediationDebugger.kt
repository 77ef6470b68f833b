/*
 * Gives the debugger screens a read-only view of the running SDK. snapshot gathers config, adapter
 * discovery and readiness, privacy preferences and test-mode state into one DebuggerSnapshot.
 * changes merges the flows that can alter that picture, so screens rebuild by calling snapshot
 * again. Test-mode requests are stored in DebuggerTestModeStore and signalled through an internal
 * flow. Every path depends on CXSdk having an instance; without one, snapshot returns null.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.SessionServices
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.testing.CXDebugConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * The mediation debugger's view of the running SDK: its session is the initialized SDK's context.
 * Screens read [snapshot] whenever [changes] emits.
 */
internal object MediationDebugger {

    /**
     * The session is read again on each access, so it is null until CXSdk has an instance.
     */
    private val session: CXSdkContext? get() = CXSdk.instanceOrNull?.sdkContext

    /** The test mode the last init took from a debugger request; null when none was pending. */
    @Volatile
    var requestedAtInit: Boolean? = null

    /** The plugin version the app initialized with. */
    @Volatile
    var pluginVersion: String? = null

    /**
     * With one extra buffer slot, tryEmit never suspends; a signal that finds the buffer full is
     * dropped, which loses nothing because collectors only reread the snapshot.
     */
    private val testModeRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun hasSession(): Boolean = session != null

    /** Starts the main screen, which closes at once when the SDK is not initialized. */
    fun open(context: Context) {
        val intent = Intent(context, DebuggerActivity::class.java)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Emits at once, then on every SDK state, config, adapter, consent or test-mode change. */
    fun changes(context: Context): Flow<Unit> {
        // The session is captured once, so this flow keeps following the store and readiness of
        // the session current at the call.
        val current = session
        // The store and readiness flows drop their first value, so they signal only later changes;
        // without a session they contribute an empty flow.
        return merge(
            CXSdk.instance.initState.map {},
            current?.configService?.store?.snapshots?.drop(1)?.map {} ?: emptyFlow(),
            current?.sessionServices?.adapterReadiness?.revision?.drop(1)?.map {} ?: emptyFlow(),
            iabPreferenceChanges(privacyPrefs(context), PrivacyForwarder.IAB_KEYS),
            testModeRequests,
        )
    }

    /** Stores a request to force test mode at the next initialize. */
    fun requestTestMode(context: Context) {
        DebuggerTestModeStore.instance(context).request()
        // Storing the request happens before the signal, so a screen that reacts to the signal
        // already sees the pending request.
        testModeRequests.tryEmit(Unit)
    }

    /** The running SDK as the screens show it; null without a session. */
    fun snapshot(context: Context): DebuggerSnapshot? {
        val current = session ?: return null
        val app = context.applicationContext
        val config = current.configService.store.current.config
        val prefs = privacyPrefs(app)
        // The TCF and GPP strings are only checked for presence in the app's default preferences
        // file. The CMP SDK ID is read through all, so any stored type is accepted.
        // testModeEnabled uses requestedAtInit when set, else the debug config, and is true only
        // when that value is true. forceTestMode peeks at a pending request without consuming it.
        // arbiterEnabled is the same for every unit, and postBidEnabled is null when a unit has no
        // load plan.
        return DebuggerSnapshot(
            appInfo = AppInfoProvider.instance(app).get(),
            device = DebuggerSnapshot.Device(Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL),
            accountName = config.accountName,
            accountId = current.sessionServices?.appKey,
            sdkVersion = BuildConfig.SDK_VERSION_NAME,
            pluginVersion = pluginVersion,
            verboseLogging = CXLogger.minLogLevel == CloudXLogLevel.DEBUG,
            hasTcfConsent = prefs.getString(TCF_KEY, null) != null,
            hasGppConsent = prefs.getString(GPP_KEY, null) != null,
            cmpName = prefs.all["IABTCF_CmpSdkID"]?.let { "CMP SDK ID $it" },
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualDoNotSell = ManualPrivacyState.isDoNotSell,
            testModeEnabled = (requestedAtInit ?: CXDebugConfig.forceTestMode) == true,
            forceTestMode = DebuggerTestModeStore.instanceIfPresent(app)?.peek() ?: CXDebugConfig.forceTestMode,
            adUnits = config.adUnits.values.toList(),
            adUnitFeatures = config.adUnits.mapValues { (_, unit) ->
                DebuggerSnapshot.AdUnitFeatures(
                    arbiterEnabled = config.arbiterEndpointUrl != null,
                    postBidEnabled = unit.loadPlan?.let { it.postBid != null },
                    adCacheEnabled = unit.settings.cacheEnabled,
                )
            },
            networks = AdNetwork.entries.mapNotNull { networkRow(it, config, current.sessionServices) },
        )
    }

    /** A known network's row; null for one neither configured nor found in the app. */
    private fun networkRow(network: AdNetwork, config: Config, services: SessionServices?): NetworkRow? {
        // Configured means the network has an entry in the config's bidders map.
        val configured = network in config.bidders
        // CloudX is rendered by the SDK itself, so its row has no adapter metadata or readiness
        // check, only configured or not.
        if (network == AdNetwork.CloudX) {
            val bucket = if (configured) Bucket.Complete else Bucket.NotConfigured
            return NetworkRow(network, bucket, configured, null, null, isBuiltInRenderer = true, incompleteReason = null)
        }
        val metadata = AdapterMetadataResolver.instance.metadataFor(network)
        // A network that is neither configured nor found as an adapter gets no row.
        if (!configured && metadata == null) return null
        val compatibility = metadata?.let { AdapterCompatibility.of(it) }
        val status = services?.adapterReadiness?.statusOf(network)
        // A reason applies only to a configured network whose adapter was found; any other status,
        // such as one still pending or no services at all, gives no reason.
        val reason = when {
            !configured || metadata == null -> null
            status == AdapterInitStatus.Failed -> NetworkRow.IncompleteReason.InitFailed
            status == AdapterInitStatus.NotStarted -> NetworkRow.IncompleteReason.InitializerMissing
            // services cannot be null here because status is non-null. For example, a configured
            // network that is Ready but appears in none of the factory lists gets NoAdFormats.
            status == AdapterInitStatus.Ready && services.adapterFactories.formatsOf(network).isEmpty() ->
                NetworkRow.IncompleteReason.NoAdFormats
            else -> null
        }
        // Checks run in order: unconfigured, then adapter missing, then complete only when Ready
        // with no reason; anything else, including a null status, counts as Incomplete.
        val bucket = when {
            !configured -> Bucket.NotConfigured
            metadata == null -> Bucket.Missing
            status == AdapterInitStatus.Ready && reason == null -> Bucket.Complete
            else -> Bucket.Incomplete
        }
        return NetworkRow(network, bucket, configured, metadata, compatibility, isBuiltInRenderer = false, incompleteReason = reason)
    }

    /**
     * Returns the factory collections that contain the network; an empty result means the adapter
     * offers no format.
     */
    private fun AdapterFactories.formatsOf(network: AdNetwork) =
        listOf(banners, nativeAds, interstitials, rewardedAds, appOpenAds).filter { network in it }

    /**
     * "<package>_preferences" is the name of the app's default shared preferences file, which
     * these IAB keys are read from.
     */
    private fun privacyPrefs(context: Context): SharedPreferences =
        context.applicationContext.let { it.getSharedPreferences("${it.packageName}_preferences", Context.MODE_PRIVATE) }

    private const val TCF_KEY = "IABTCF_TCString"
    private const val GPP_KEY = "IABGPP_HDR_GppString"
}
