package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GoogleAdSource
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.adSource
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedPreloaderFacade
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google prefetch adapter entry point.
 *
 * Lifecycle:
 * 1. The SDK calls [initialize].
 * 2. We validate the manifest metadata: APPLICATION_ID or AD_MANAGER_APP.
 * 3. We report onInitialized.
 * 4. We call MobileAds.initialize() and, once it completes, start the
 *    preloader registry and GooglePrefetchWorker from the placements
 *    supplied in serverExtras.
 */
internal object Initializer : CloudXAdapterInitializer() {

    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    private const val AD_MANAGER_APP_META_KEY = "com.google.android.gms.ads.AD_MANAGER_APP"

    /**
     * Read when initialize builds its scope, so a change only affects later calls.
     */
    internal var ioDispatcher: CoroutineContext = Dispatchers.IO

    override val initThreadRequirement = CloudXAdapterThreadRequirement.ANY

    // Single source of truth: the set of PlacementFormat values
    // routed to the NON-singleton half (WaterfallAdLoader on GooglePrefetchWorker).
    // Singleton-routed full-screen formats (Interstitial / Rewarded / AppOpen)
    // are managed by PreloaderRegistry, not the worker.
    private val WORKER_FORMATS: Set<PlacementFormat> = setOf(
        PlacementFormat.Banner,
        PlacementFormat.Mrec,
        PlacementFormat.Native,
    )

    override fun initialize(params: CloudXAdapterInitParams) {
        val context = params.context
        val logger = params.logger
        val callback = params.listener
        val serverExtras = params.serverExtras

        val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
        scope.launch {
            // Any exception from the package lookup becomes null, and null metadata is handled the
            // same as missing keys.
            val appInfo: Bundle? = runCatching {
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData
            }.getOrNull()

            val appId = appInfo?.getString(APP_ID_META_KEY)
            // getBoolean falls back to false when the key is absent or not stored as a boolean.
            val isAdManager = appInfo?.getBoolean(AD_MANAGER_APP_META_KEY, false) ?: false

            // Fails only when both are absent. A blank or missing APPLICATION_ID is accepted if
            // AD_MANAGER_APP is true.
            if (appId.isNullOrBlank() && !isAdManager) {
                val msg =
                    "Google APPLICATION_ID (or AD_MANAGER_APP flag) missing from publisher manifest. " +
                        "See https://developers.google.com/admob/android/quick-start"
                logger.e(msg)
                callback.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                        "APPLICATION_ID or AD_MANAGER_APP missing from manifest"
                    )
                )
                return@launch
            }

            // Success is reported before MobileAds.initialize runs, so a later throw or a missing
            // completion never reaches the callback as a failure. The adapter then stays
            // initialized with prefetch disabled.
            callback.onInitialized()

            // Tear down any prior lifecycle observer, worker and preloader
            // registry before re-init.
            withContext(Dispatchers.Main.immediate) {
                // Runs on the main thread because it touches ProcessLifecycleOwner. It also
                // finishes before MobileAds.initialize, so old and new streams never overlap.
                unwireProcessLifecycle()
                WorkerHolder.get()?.let {
                    logger.w("Existing GooglePrefetchWorker found; shutting down before re-init")
                    it.shutdown()
                    WorkerHolder.set(null)
                }
                PreloaderHolder.get()?.let {
                    logger.w("Existing PreloaderRegistry found; shutting down before re-init")
                    it.shutdown()
                    PreloaderHolder.set(null)
                }
            }

            // elapsedRealtime is monotonic, so the logged duration is unaffected by wall-clock
            // changes.
            val sdkInitStartMs = SystemClock.elapsedRealtime()
            try {
                MobileAds.initialize(context) { _ ->
                    logger.d(
                        "MobileAds.initialize complete (${MobileAds.getVersion()}) " +
                            "in ${SystemClock.elapsedRealtime() - sdkInitStartMs}ms"
                    )
                    // Continue on the main thread once MobileAds is ready.
                    scope.launch(Dispatchers.Main.immediate) {
                        onInitializationComplete(context, serverExtras, logger)
                    }
                }
            } catch (t: Throwable) {
                // Only a synchronous throw from MobileAds.initialize lands here. Errors after the
                // completion callback are not caught by this block.
                logger.e("MobileAds.initialize threw; Google prefetch disabled", t)
            }
        }
    }

    /**
     * Runs once MobileAds.initialize has completed, on the main thread.
     *
     * Starts two streams off the provisioned placement list:
     *
     *  1. [PreloaderRegistry] — singleton preloaders for Interstitial /
     *     Rewarded / AppOpen, started with the full placement list.
     *  2. [GooglePrefetchWorker] — one-shot waterfall for the placements whose
     *     format is in [WORKER_FORMATS] (Banner / Mrec / Native).
     *
     * Any prior worker and preloader registry are shut down before being
     * replaced.
     */
    private fun onInitializationComplete(
        context: Context,
        serverExtras: Bundle?,
        logger: CloudXLogger,
    ) {
        val placements = getGoogleWaterfallPlacements(serverExtras)
        // Empty or absent googleWaterfallPlacements tears down the worker, the registry and the
        // observer, leaving nothing running.
        if (placements.isEmpty()) {
            logger.d("No googleWaterfallPlacements provisioned; adapter idle")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found at init-complete with no placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            PreloaderHolder.get()?.let {
                it.shutdown()
                PreloaderHolder.set(null)
            }
            unwireProcessLifecycle()
            return
        }

        // 1. Preloader registry (declarative singleton streams).
        // Replace any prior registry cleanly even though it should already have
        // been cleared by initialize().
        PreloaderHolder.get()?.let {
            logger.w("Existing PreloaderRegistry found at init-complete; shutting down before replacing")
            it.shutdown()
        }
        val registry = PreloaderRegistry(
            mapOf(
                PlacementFormat.Interstitial to interstitialPreloaderFacade(),
                PlacementFormat.Rewarded     to rewardedPreloaderFacade(),
                PlacementFormat.AppOpen      to appOpenPreloaderFacade(),
            ),
            logger,
        )
        // Receives the full placement list, Banner, Mrec and Native included, not just the
        // fullscreen formats.
        registry.startAll(placements)
        PreloaderHolder.set(registry)

        // 2. One-shot worker, scoped to the non-singleton half of the list.
        val workerPlacements = placements.filter { it.format in WORKER_FORMATS }
        // Fullscreen-only provisioning still leaves the registry running. Only the worker and the
        // lifecycle observer are dropped.
        if (workerPlacements.isEmpty()) {
            logger.d("No banner/native placements; GooglePrefetchWorker not started")
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found with no banner/native placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            // No worker to signal, so drop any lifecycle observer.
            unwireProcessLifecycle()
            return
        }
        logger.d("Starting GooglePrefetchWorker with ${workerPlacements.size} placements")

        // Worker coroutines run on the main thread, where the AdView-based
        // loaders create Google's views.
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val worker = GooglePrefetchWorker(
            placements = workerPlacements,
            logger = logger,
            scope = workerScope,
            loaderFactory = { config ->
                val source = adSource(config)
                when (config.format) {
                    PlacementFormat.Banner, PlacementFormat.Mrec ->
                        AdViewLoader(
                            buildAdView(context, config, source),
                            logger,
                            source::request,
                        )
                    PlacementFormat.Native ->
                        NativeLoader(
                            context = context,
                            adUnitId = config.adUnitId,
                            logger = logger,
                            buildRequest = source::request,
                        )
                    // Unreachable through workerPlacements, which holds only WORKER_FORMATS.
                    // Reaching it would throw IllegalStateException from the factory.
                    PlacementFormat.Interstitial,
                    PlacementFormat.Rewarded,
                    PlacementFormat.AppOpen -> error(
                        "fullscreen format ${config.format} is served from the preloader registry"
                    )
                }
            },
        )
        // The old worker is shut down only after the new one is built but before it is stored and
        // started. This means two workers never run at once.
        WorkerHolder.get()?.let {
            logger.w("Existing GooglePrefetchWorker found at init-complete; shutting down before replacing")
            it.shutdown()
        }
        // Stored before start() so that a re-init triggered during start can find and shut it
        // down.
        WorkerHolder.set(worker)
        worker.start()

        // Signal foreground/background to the worker.
        wireProcessLifecycle(worker)
    }

    private fun buildAdView(
        context: Context,
        cfg: PlacementConfig,
        source: GoogleAdSource,
    ): BaseAdView {
        val view = source.bannerView(context)
        // The ad unit ID and size come from the placement config. The view instance itself comes
        // from the ad source.
        view.adUnitId = cfg.adUnitId
        view.setAdSize(
            when (cfg.format) {
                PlacementFormat.Banner -> AdSize.BANNER
                PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
                // Only Banner and Mrec are built here, because the loader factory calls this
                // solely for those formats.
                PlacementFormat.Native,
                PlacementFormat.Interstitial,
                PlacementFormat.Rewarded,
                PlacementFormat.AppOpen -> error(
                    "buildAdView called for non-AdView format ${cfg.format}"
                )
            }
        )
        return view
    }

    // Retained so we can unregister on re-init. ProcessLifecycleOwner
    // is a singleton, so leaking a stale observer would keep the
    // previous worker globally reachable.
    @Volatile
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Runs [block] on the main thread. If already on the main thread,
     * executes synchronously; otherwise posts to a main-looper
     * [Handler]. `ProcessLifecycleOwner` must only be touched from the
     * main thread, so every call to it flows through here.
     */
    private fun runOnMain(block: () -> Unit) {
        // A thread without a Looper returns null here and takes the post path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // Posts run in FIFO order on the main queue, so an off-main unwire followed by a wire
            // still removes before it adds.
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    /**
     * Removes the previously-wired observer from
     * [ProcessLifecycleOwner]. Safe to call even if no observer is
     * currently wired (no-op).
     */
    private fun unwireProcessLifecycle() {
        // The field is cleared before the removal is posted, so a second call returns early
        // instead of removing the same observer twice.
        val stale = lifecycleObserver ?: return
        lifecycleObserver = null
        runOnMain {
            // Guarded in case the process lifecycle is unavailable
            // (tests / preview).
            runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(stale) }
        }
    }

    private fun wireProcessLifecycle(target: GooglePrefetchWorker) {
        // Drop the previously-wired observer if any, then register a
        // fresh one.
        unwireProcessLifecycle()
        // ProcessLifecycleOwner sends onStart when the first activity starts and onStop after the
        // last one stops, which the worker sees as app foreground and background.
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = target.onForeground()
            override fun onStop(owner: LifecycleOwner) = target.onBackground()
        }
        lifecycleObserver = observer
        // ProcessLifecycleOwner.addObserver must run on the main thread;
        // see [runOnMain]
        runOnMain { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
    }

}
