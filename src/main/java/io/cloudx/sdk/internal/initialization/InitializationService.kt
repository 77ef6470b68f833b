/*
 * Runs one SDK init attempt. It builds a JSON body of app, SDK and device signals, posts it with
 * the app key to the init server, and parses the returned config. From that config it builds
 * telemetry, config, privacy, session-service and core-engine state into a CXSdkContext. A failed
 * fetch, parse or session-service start ends the attempt early with that failure. Callbacks hand
 * the caller the config service, the token coalescer and a way to retire the metrics tracker as
 * each becomes available.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Build
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.MetricsConfigApplyTelemetry
import io.cloudx.sdk.internal.config.parseConfig
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.deviceinfo.DeviceMemoryInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.rustcore.CoreEngineHolder
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One init attempt: asks the init server ([CXDebugConfig.initServer]) for the config and builds
 * the SDK session from it.
 */
@Suppress("DEPRECATION")
internal class InitializationService(
    private val client: OkHttpClient = CloudXHttpClient.instance,
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {
    private val logger = CXLogger.forComponent("InitializationService")

    /**
     * onRetireTracker receives a function that retires this attempt's metrics tracker.
     * onBidTokenCoalescer receives the coalescer as soon as it is built. onConfigService fires
     * only after session services have started successfully.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        onConfigService: (ConfigService) -> Unit,
        onBidTokenCoalescer: (BidTokenCollectionCoalescer) -> Unit,
        debuggerTestModeRequest: DebuggerTestModeRequest,
        onRetireTracker: (() -> Unit) -> Unit,
    ): CXResult<CXSdkContext> {
        val appContext = context.applicationContext
        // The debugger request's forceTestMode wins. Only when it is null does the debug config's
        // value apply, and if that is also null, testMode stays null.
        val body = requestBody(appContext, pluginVersion, debuggerTestModeRequest.forceTestMode ?: CXDebugConfig.forceTestMode)
        // The config service refetches with the same request.
        val fetch: suspend () -> CXResult<String> = { fetchConfig(appKey, body) }
        // Nothing has been built yet at this point, so an early return after a failed fetch or
        // parse needs no cleanup.
        val json = when (val answer = fetch()) {
            is CXResult.Failure -> return answer
            is CXResult.Success -> answer.value
        }
        val config = when (val parsed = parseConfig(json)) {
            is CXResult.Failure -> return parsed
            is CXResult.Success -> parsed.value
        }

        val metricsTracker = MetricsTelemetryTracker(config.metricsEndpointUrl, appKey)
        // The retire hook is handed out before any later step can fail, so the caller can retire
        // this tracker even when the attempt ends in failure.
        onRetireTracker { telemetryMetricsCollector.retireTracker(metricsTracker) }
        val eventTracker = EventTelemetryTracker(metricsTracker)
        // ConfigStore starts from the parsed config and reports config applies through the metrics
        // tracker.
        val configService = ConfigService(appContext, ConfigStore(config, telemetry = MetricsConfigApplyTelemetry(metricsTracker)), fetch)
        val bidTokenCoalescer = BidTokenCollectionCoalescer().also(onBidTokenCoalescer)
        // Privacy signals are read from the app's default shared-preferences file (package name
        // plus _preferences). The callback only logs the keys it is given.
        val privacyForwarder = PrivacyForwarder(
            appContext.getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE),
        ) { signals -> logger.d("Privacy signals: ${signals.keys}") }
        // Stop callbacks keep start order: privacy listening first, then the session services'
        // stops, then the core engine.
        val stopCallbacks = mutableListOf<() -> Unit>(StopPrivacyListening(privacyForwarder))
        // Adapters, bid tokens and the optional services (SessionServices.kt).
        val services = when (val started = startSessionServices(appContext, appKey, configService, metricsTracker, eventTracker, bidTokenCoalescer)) {
            is CXResult.Failure -> return started
            is CXResult.Success -> started.value
        }
        stopCallbacks += services.stopCallbacks
        // Published only once nothing can fail the attempt any more.
        onConfigService(configService)

        // The core engine starts last. It gets the config's core JSON as bytes (or null when
        // absent) and the process launch time.
        CoreEngineHolder.start(config.coreConfigJson?.toByteArray(), CXProcessStart.launchTimeMs)
        stopCallbacks += CoreEngineHolder::stop
        return CXSdkContext(
            configuration = CloudXSdkConfiguration(config.country),
            configService = configService,
            metricsTelemetryTracker = metricsTracker,
            eventTelemetryTracker = eventTracker,
            privacyForwarder = privacyForwarder,
            waterfallStartCoordinator = WaterfallRequestStartCoordinator(),
            bidTokenCoalescer = bidTokenCoalescer,
            stopCallbacks = stopCallbacks,
            sessionServices = services,
        ).toSuccess()
    }

    /** POSTs the init request; a refused key fails with INVALID_APP_KEY, a disabled SDK with SDK_DISABLED. */
    private suspend fun fetchConfig(appKey: String, body: String): CXResult<String> {
        // The request carries the app key as bearer auth and the v3 payload-version marker, and is
        // tagged as a CONFIG request.
        val request = Request.Builder()
            .url(CXDebugConfig.initServer.url)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val noContent = standardCloudXNoContentHandler()
        // An OK answer's text is passed on unparsed for parseConfig. A no-content answer goes to
        // the standard no-content handler, and an auth failure maps to INVALID_APP_KEY.
        return executeRequest(
            client,
            request,
            authFailureCode = CloudXErrorCode.INVALID_APP_KEY,
            onOk = { _, json -> json.toSuccess() },
            onNoContent = { response, text -> noContent(response, text) },
        )
    }

    /** The app, SDK and device signals the init server chooses the config by. */
    private suspend fun requestBody(appContext: Context, pluginVersion: String?, testMode: Boolean?): String {
        val app = AppInfoProvider.instance(appContext).get()
        val ifa = AdvertisingIdProvider.instance(appContext).getAdvertisingId()
        // org.json's put removes the key when the value is null. So a null pluginVersion or
        // testMode leaves that key out of the body instead of sending null.
        return JSONObject()
            .put("bundle", app.packageName)
            .put("appName", app.appName)
            .put("appVersion", app.appVersion)
            .put("sdkVersion", BuildConfig.SDK_VERSION_NAME)
            .put("sdkVersionCode", BuildConfig.SDK_VERSION_CODE)
            .put("pluginVersion", pluginVersion)
            .put("os", "android")
            .put("osVersion", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
            .put("ifa", ifa.advertisingId)
            .put("lmt", ifa.isLimitAdTrackingEnabled)
            .put("appSetId", AppSetIdProvider.instance(appContext).get())
            .put("installId", InstallIdProvider.instance(appContext).get())
            .put("connectionType", ConnectionInfoProvider.instance(appContext).connectionType())
            .put("carrier", MobileCarrierProvider.instance(appContext).get())
            .put("userAgent", UserAgentProvider.instance(appContext).get())
            .put("webViewVersion", WebViewInfoProvider.instance(appContext).get())
            .put("deviceMemoryMb", DeviceMemoryInfoProvider.instance(appContext).get())
            .put("testMode", testMode)
            .toString()
    }
}
