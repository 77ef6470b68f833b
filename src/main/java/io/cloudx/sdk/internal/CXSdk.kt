package io.cloudx.sdk.internal

import android.content.Context

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.AppForeground
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeRequest
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.initialization.InitRetrySchedule
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.RetryBackoff
import io.cloudx.sdk.internal.initialization.RetryTriggers
import io.cloudx.sdk.internal.initialization.isTerminalInitError
import io.cloudx.sdk.internal.initialization.retryAfterMs
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.CancellationException

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val mainDispatcher: CoroutineDispatcher = ThreadUtils.mainDispatcher,
    private val retryTriggersFactory: (Context) -> RetryTriggers = SystemRetryTriggersFactory,
    private val retryDelayMs: (Int) -> Long = { consecutiveFailures ->
        InitRetrySchedule.delayMs(consecutiveFailures)
    },
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("CXSdk")

    companion object {
        private val _instance = lazy { CXSdk() }
        val instance: CXSdk by _instance
        // Reads the instance without creating it; null until instance is first accessed.
        internal val instanceOrNull: CXSdk? get() = if (_instance.isInitialized()) _instance.value else null
    }

    /** Serializes initialization sequences. */
    private val initMutex = Mutex()

    /**
     * Guards [initGeneration] together with the publication of [activeConfigService] /
     * [activeBidTokenCoalescer], success publication of [_initState], and [deinitialize].
     */
    private val lifecycleLock = Any()

    /**
     * Current lifecycle state.
     */
    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /**
     * True while [performInitialization] waits to retry a failed attempt.
     */
    private val _initRetrying = MutableStateFlow(false)
    val initRetrying: StateFlow<Boolean> = _initRetrying.asStateFlow()

    /**
     * If initialization is in progress, waits for it to complete and notifies the listener.
     * If the SDK is uninitialized, atomically moves it to [InitializationState.Initializing]
     * and restarts initialization.
     */
    private suspend fun awaitOrRestartInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        while (true) {
            // Suspends until the state settles as Initialized or Uninitialized.
            when (val state = initState.first { it is InitializationState.Initialized || it is InitializationState.Uninitialized }) {
                is InitializationState.Initialized -> {
                    notifyListener {
                        listener?.onInitialized(state.configuration)
                    }
                    return
                }

                InitializationState.Uninitialized -> {
                    // Atomically transition back to Initializing to restart.
                    // If another thread already picked this up, the CAS fails and we re-observe the new state.
                    val restarted = _initState.compareAndSet(
                        InitializationState.Uninitialized,
                        InitializationState.Initializing,
                    )
                    if (!restarted) {
                        // Another thread transitioned us; re-observe whatever state resulted
                        continue
                    }

                    logger.i("Restarting initialization after state reset")
                    // Taken under initMutex so the restart waits for any sequence still finishing
                    // its cleanup.
                    initMutex.withLock {
                        performInitialization(context, configuration, listener)
                    }
                    return
                }

                is InitializationState.Initializing -> {
                    continue
                }
            }
        }
    }

    /**
     * Config service and bid-token coalescer published for the current SDK session;
     * canceled on [deinitialize].
     */
    @Volatile private var activeConfigService: ConfigService? = null
    @Volatile private var activeBidTokenCoalescer: BidTokenCollectionCoalescer? = null

    /**
     * Started after a successful [CXSdkContext] is activated; stopped on [deinitialize].
     */
    @Volatile private var fillInventoryFlushHooks: FillInventoryFlushHooks? = null

    /**
     * Bumped for each [performInitialization] sequence and on [deinitialize]. Attempts
     * from an older generation discard their results instead of publishing them.
     */
    @Volatile private var initGeneration: Long = 0

    /** Backoff of the current retry sequence; non-null only while retrying. */
    @Volatile private var pendingInitRetry: RetryBackoff? = null

    private fun endInitRetrySequence() {
        // Also called inside lifecycleLock when success is published, so the retry flag drops
        // together with the state change.
        _initRetrying.value = false
        pendingInitRetry = null
    }

    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        owned: OwnedInitServices,
        debuggerTestModeRequest: DebuggerTestModeRequest,
    ): CXResult<CXSdkContext> {
        var built: CXSdkContext? = null
        try {
            val result = withContext(ioDispatcher) {
                initService.initialize(
                    context,
                    configuration.appKey,
                    configuration.pluginVersion,
                    { svc ->
                        val accepted = synchronized(lifecycleLock) {
                            // A deinitialize or newer sequence has bumped the generation, so this
                            // service belongs to a dead attempt and is canceled instead of
                            // published.
                            if (owned.generation != initGeneration) {
                                false
                            } else {
                                activeConfigService = svc
                                true
                            }
                        }
                        if (!accepted) {
                            svc.cancel()
                        }
                    },
                    { coalescer ->
                        owned.bidTokenCoalescer = coalescer
                        // The coalescer is recorded on owned before this check, so
                        // releaseOwnedBidTokenCoalescer can still cancel it when it was never
                        // published.
                        val accepted = synchronized(lifecycleLock) {
                            if (owned.generation != initGeneration) {
                                false
                            } else {
                                activeBidTokenCoalescer = coalescer
                                true
                            }
                        }
                        if (!accepted) {
                            coalescer.cancel()
                        }
                    },
                    debuggerTestModeRequest,
                    { owned.retireTracker = it },
                ).also { result ->
                    built = result.successOrNull()
                }
            }
            return result
        } catch (e: CancellationException) {
            // Cancellation can land after initialize has built a context but before withContext
            // returns it, so the built context is discarded here or it would never reach the
            // caller.
            built?.discard()
            throw e
        } catch (thrown: Exception) {
            built?.discard()
            // Thrown exceptions become a failure result instead of propagating; owned.thrown lets
            // ThrownInitStreak tell them apart from ordinary failures.
            owned.thrown = thrown
            return thrown.toCloudXError().toFailure()
        }
    }

    /**
     * Invokes the host listener callback on the main dispatcher.
     */
    private suspend fun notifyListener(block: () -> Unit) {
        // Host callbacks always run on the main dispatcher, whichever thread initialization used.
        withContext(mainDispatcher) { block() }
    }

    /**
     * Runs one initialization sequence: retryable failures are retried through a
     * [RetryBackoff] until an attempt settles with success or a terminal failure.
     */
    private suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        if (configuration.appKey.isBlank()) {
            logger.e("App key is blank or empty")
            // Returns to Uninitialized without touching the generation, so a later call with a
            // valid key can start again.
            _initState.value = InitializationState.Uninitialized
            notifyListener { listener?.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError()) }
            return
        }

        // Every sequence gets a fresh generation under the lock. Anything an older sequence or
        // attempt produces afterwards fails the generation checks.
        val myGeneration = synchronized(lifecycleLock) {
            initGeneration += 1
            initGeneration
        }
        // One mark for the whole sequence, shared by every retry attempt.
        val sequenceStart = timeSource.markNow()
        val debuggerTestModeRequest = DebuggerTestModeRequest {
            DebuggerTestModeStore.instanceIfPresent(context)
        }

        // Each sequence gets its own streak of consecutive thrown attempts.
        val thrownStreak = ThrownInitStreak()
        // Stays null until the first retryable failure.
        var backoff: RetryBackoff? = null
        try {
            var failure = runInitAttempt(context, configuration, listener, myGeneration, debuggerTestModeRequest, sequenceStart, thrownStreak)
            while (failure != null) {
                // Created on the first retryable failure and reused for the whole sequence, so its
                // consecutive-failure count keeps growing across retries. A sequence that succeeds
                // first time never builds RetryTriggers.
                val currentBackoff = backoff ?: RetryBackoff(
                    retryTriggersFactory(context),
                    retryDelayMs,
                ).also {
                    backoff = it
                    pendingInitRetry = it
                }
                _initRetrying.value = true
                // A repeated initialize call can cut this wait short through
                // pendingInitRetry.retryNow().
                currentBackoff.awaitNextAttempt(failure.retryAfterMs())
                failure = runInitAttempt(context, configuration, listener, myGeneration, debuggerTestModeRequest, sequenceStart, thrownStreak)
            }
        } finally {
            _initRetrying.value = false
            val b = backoff
            if (b != null) {
                // Cleared only if it still points at this sequence's backoff, so a newer
                // sequence's pending retry is left alone. This also runs when the sequence is
                // canceled.
                if (pendingInitRetry === b) pendingInitRetry = null
                b.stop()
            }
        }
    }

    /**
     * Runs [publish] under [lifecycleLock] only if [owned] still belongs to the current
     * generation. Returns whether it was published.
     */
    private inline fun publishIfCurrent(owned: OwnedInitServices, publish: () -> Unit): Boolean =
        synchronized(lifecycleLock) {
            if (owned.generation != initGeneration) {
                false
            } else {
                publish()
                true
            }
        }

    private fun releaseBidTokenCoalescer() {
        activeBidTokenCoalescer?.cancel()
        activeBidTokenCoalescer = null
    }

    /** Cancels the coalescer created by [owned]'s attempt and unpublishes it if it is still active. */
    private fun releaseOwnedBidTokenCoalescer(owned: OwnedInitServices) {
        // Canceled whether or not it was published. It is unpublished only if it is still the
        // active instance, so a newer generation's coalescer survives.
        val coalescer = owned.bidTokenCoalescer ?: return
        coalescer.cancel()
        synchronized(lifecycleLock) {
            if (activeBidTokenCoalescer === coalescer) {
                activeBidTokenCoalescer = null
            }
        }
    }

    /**
     * Services constructed by a single initialization attempt, tagged with the
     * generation that owns them.
     */
    private class OwnedInitServices(
        val generation: Long,
    ) {
        @Volatile
        var bidTokenCoalescer: BidTokenCollectionCoalescer? = null

        /** Retires the per-attempt thrown-exception tracker. */
        @Volatile
        var retireTracker: (() -> Unit)? = null

        /** Exception thrown by the attempt, if any; fed to [ThrownInitStreak]. */
        @Volatile
        var thrown: Exception? = null

        /**
         * The reference is cleared before the call, so the tracker is retired at most once however
         * many paths reach here.
         */
        fun retireThrownTracker() {
            val retire = retireTracker
            if (retire != null) {
                retireTracker = null
                retire()
            }
        }
    }

    /**
     * Runs one bootstrap attempt and settles the outcome: atomically publishes [_initState],
     * fires telemetry, drains the coalescer, and notifies the listener. Returns null when the
     * attempt settled (success or terminal failure), or the retryable error to retry with.
     */
    private suspend fun runInitAttempt(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
        myGeneration: Long,
        debuggerTestModeRequest: DebuggerTestModeRequest,
        sequenceStart: TimeMark,
        thrownStreak: ThrownInitStreak,
    ): CloudXError? {
        val owned = OwnedInitServices(myGeneration)
        val result = try {
            initializeSdkContext(
                context = context,
                configuration = configuration,
                owned = owned,
                debuggerTestModeRequest = debuggerTestModeRequest,
            )
        } catch (e: CancellationException) {
            // If the generation already moved on, deinitialize has reset the state itself, and
            // this attempt must not overwrite a newer sequence's state.
            if (myGeneration == initGeneration) {
                // The attempt was canceled before publishing; leaving the state stuck in
                // Initializing would make the SDK non-retryable.
                _initState.value = InitializationState.Uninitialized
            }
            // Release services this attempt created before it was canceled.
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            throw e
        }

        // If SDK was deinitialized while init was in-flight, discard stale result
        if (myGeneration != initGeneration) {
            val outcome = if (result.isSuccess()) "success" else "failure"
            logger.i("Discarding stale initialization $outcome (generation $myGeneration, current $initGeneration)")
            // A stale success still built a context, and it is discarded so its resources do not
            // outlive the attempt.
            result.successOrNull()?.discard()
            // A newer generation may already be active. Bound this release to the service
            // owned by the discarded attempt; it must not drain the currently active coalescer.
            releaseOwnedBidTokenCoalescer(owned)
            owned.retireThrownTracker()
            return null
        }

        // Give up once attempts have thrown ThrownInitStreak.LIMIT times in a row.
        val failure = result.failureOrNull()
        // record is called only for failures; a failure that did not throw resets the streak. For
        // example, four thrown attempts then a plain failure leave the count at 0, while five
        // thrown in a row give up even on a retryable error.
        val giveUpOnThrown = failure != null && thrownStreak.record(owned.thrown)
        if (giveUpOnThrown) {
            logger.e("CloudX SDK initialization threw ${ThrownInitStreak.LIMIT} times in a row; giving up")
        }
        // Telemetry is tracked only once the sequence settles. This attempt's coalescer is
        // released so the next attempt publishes its own.
        if (failure != null && !failure.isTerminalInitError() && !giveUpOnThrown) {
            // Retryable failure: retry silently without tracking sdk.init for this attempt.
            logger.w("CloudX SDK initialization attempt failed; retrying: ${failure.formattedMessage}", failure.cause)
            owned.retireThrownTracker()
            releaseBidTokenCoalescer()
            return failure
        }

        // Measured from the sequence start, so it includes earlier failed attempts and backoff
        // waits. Waits of 1s and 2s before a third attempt that takes 0.5s report about 3500ms.
        val durationMs = sequenceStart.elapsedNow().inWholeMilliseconds
        trackSdkInit(durationMs, failure)
        if (failure != null) {
            // Terminal failure: detach the telemetry tracker and retire this attempt's tracker.
            telemetryMetricsCollector.detachTracker(false)
            owned.retireThrownTracker()
        }

        val sdkContext: CXSdkContext = when (result) {
            is CXResult.Success -> {
                val successContext = result.value
                logger.i("CloudX SDK initialization succeeded in ${durationMs}ms")
                withContext(ioDispatcher) {
                    successContext.metricsTelemetryTracker.start()
                }
                successContext
            }

            is CXResult.Failure -> {
                val error = result.error
                logger.e("CloudX SDK initialization failed: ${error.formattedMessage}", error.cause)
                // The retry sequence ends before the state returns to Uninitialized. A caller
                // waiting in awaitOrRestartInitialization then sees Uninitialized and restarts
                // with its own configuration rather than receiving this failure.
                endInitRetrySequence()
                _initState.value = InitializationState.Uninitialized
                releaseBidTokenCoalescer()
                notifyListener { listener?.onInitializationFailed(error) }
                return null
            }
        }

        // Checked again under the lock because deinitialize can bump the generation after the
        // earlier check; holding the lock keeps deinitialize from running between activate and
        // publishing Initialized.
        val initializedState = synchronized(lifecycleLock) {
            if (myGeneration != initGeneration) {
                sdkContext.discard()
                return null
            }
            sdkContext.activate()
            // Publish success together with ending the retry sequence.
            endInitRetrySequence()
            InitializationState.Initialized(sdkContext).also { _initState.value = it }
        }

        // Called after success is published and outside the lock, so the listener already observes
        // Initialized.
        notifyListener { listener?.onInitialized(initializedState.configuration) }

        // Started only after success is published; deinitialize stops them and clears the
        // reference.
        val fillFlush = FillInventoryFlushHooks(context)
        fillFlush.start()
        fillInventoryFlushHooks = fillFlush

        sdkContext.configService.startBackgroundRefresh()

        withContext(ioDispatcher) {
            sdkContext.privacyForwarder.startListening()
            registerConnectors(sdkContext)
            registerAdQualityConnector(sdkContext)
        }
        return null
    }

    private fun trackSdkInit(durationMs: Long, error: CloudXError? = null) {
        telemetryMetricsCollector.track(
            TelemetryMetric.SdkInit(
                durationMs,
                error?.toTelemetryError(),
            ),
        )
    }

    private fun warmUpDeviceSignals(appContext: Context) {
        StartupWarm.onInitialize(appContext)
    }

    /**
     * Tears down the current session and resets [initState] to
     * [InitializationState.Uninitialized]. Safe to call when the SDK was never initialized.
     */
    fun deinitialize() = synchronized(lifecycleLock) {
        logger.i("Deinitializing SDK")
        // Bump the generation so in-flight attempts discard their results instead of publishing.
        initGeneration += 1

        // 1) Invalidate the waterfall start coordinator so pending callbacks cannot start new work.
        sdkContext?.waterfallStartCoordinator?.invalidate()
        // 2) Cancel in-flight work launched in the SDK scope.
        scope.coroutineContext.cancelChildren()

        // 3) Discard published context resources.
        sdkContext?.discard()
        CXDeviceSignalWarmUp.cancelPending()
        StartupWarm.onDeinitialize()
        // Cancel config services and drain the bid-token coalescer so in-flight work from
        // this session cannot leak into the next one.
        activeConfigService?.cancel()
        sdkContext?.configService?.cancel()
        releaseBidTokenCoalescer()
        sdkContext?.bidTokenCoalescer?.cancel()
        CXLogger.resetHandlers()
        sdkContext?.metricsTelemetryTracker?.stop()
        telemetryMetricsCollector.detachTracker()
        // Stop privacy forwarding and clear manually set privacy state.
        sdkContext?.privacyForwarder?.stopListening()
        ManualPrivacyState.clear()
        fillInventoryFlushHooks?.stop()
        fillInventoryFlushHooks = null
        AdUnitCoordinators.clearAll()
        _initRetrying.value = false
        // Reset last because the sdkContext getter reads initState; every sdkContext call above
        // relies on the state still being Initialized.
        _initState.value = InitializationState.Uninitialized
        activeConfigService = null
    }

    val sdkContext: CXSdkContext?
        get() = when (val state = initState.value) {
            is InitializationState.Initialized -> state.sdkContext
            else -> null
        }

    /**
     * Initializes the CloudX SDK.
     *
     * Repeated calls while initialization is in progress do not start another
     * sequence; they retry a pending backoff immediately and wait for the outcome.
     */
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        AppForeground.install(context.applicationContext)
        warmUpDeviceSignals(context.applicationContext)

        // 1. Install main-thread lifecycle hooks; failures are ignored.
        runCatching { ThreadUtils.runOnMain(AppBackgroundLatch::install) }
        // 2. Only the first call moves Uninitialized -> Initializing.
        val isFirstCall = _initState.compareAndSet(
            InitializationState.Uninitialized,
            InitializationState.Initializing,
        )
        // 3. A repeated call retries a pending backoff immediately.
        if (!isFirstCall) pendingInitRetry?.retryNow()
        // 4. Initialize off the main thread.
        scope.launch {
            // isFirstCall is captured before launch, so exactly one launched coroutine starts the
            // sequence and the others wait or restart.
            initializeOnce(isFirstCall, context, configuration, listener)
        }
    }

    private suspend fun initializeOnce(
        claimedInit: Boolean,
        context: Context,
        config: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        if (!claimedInit) {
            // Another caller claimed initialization: wait for it or restart it
            awaitOrRestartInitialization(context.applicationContext, config, listener)
            return
        }
        // Serialize our init
        initMutex.withLock {
            // Both paths pass the application context, so initialization never holds an
            // Activity-scoped context.
            performInitialization(context.applicationContext, config, listener)
        }
    }

    /**
     * Bid-response timeout (ms) of [adUnitId] from the resolved config; 10s when no
     * config is loaded or the ad unit is unknown.
     */
    fun queuedLoadTimeoutMs(adUnitId: String): Long {
        val slot = activeConfigService?.getResolvedConfig()?.adUnits?.get(adUnitId)
        // Falls back to 10_000ms, that is 10s, when no config is resolved, the ad unit is unknown,
        // or it has no timeout.
        return (slot?.bidResponseTimeoutMillis ?: 10_000).toLong()
    }

    // Counts consecutive initialization attempts that threw
    class ThrownInitStreak {
        private var count = 0
        fun record(thrown: Throwable?): Boolean {
            // A null resets the streak; each non-null adds one. The fifth consecutive thrown
            // attempt returns true.
            count = if (thrown == null) 0 else count + 1
            return count >= LIMIT
        }
        companion object {
            const val LIMIT = 5
        }
    }
}
