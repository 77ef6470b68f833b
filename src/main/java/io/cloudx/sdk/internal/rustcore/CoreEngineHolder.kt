package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Holds the single shared [CoreEngine]: [start] creates it, [stop] destroys it, and engine-owned
 * callers reach it through [current].
 */
internal object CoreEngineHolder {
    private val logger = CXLogger.forComponent("CoreEngineHolder")

    private const val DEATH_REPORT =
        "Rust SDK core failed; engine-owned calls fail for the rest of the session"

    /**
     * Volatile so a lock-free read of current sees the latest install or stop.
     */
    @Volatile
    private var engine: CoreEngine? = null
    /**
     * errorReporter and pendingDeath are only touched under reportLock.
     */
    private var errorReporter: ((String) -> Unit)? = null
    private var pendingDeath = false

    /**
     * Publishes [e] and routes its death to [reportDeath]: a death may happen outside any SDK
     * operation, so it goes to the installed reporter, or is parked until one registers.
     */
    private fun install(e: CoreEngine) {
        engine = e
        // The listener captures this engine so reportDeath can drop deaths of an engine that has
        // since been replaced or stopped.
        e.addDeathListener(onMainThread = true) { reportDeath(e) }
    }

    /**
     * Reports [dying]'s death unless it is no longer the installed engine. Without a reporter the
     * death is parked for [setErrorReporter]. The reporter itself is invoked outside the locks.
     */
    private fun reportDeath(dying: CoreEngine) {
        // Lock order is this, then reportLock, the same as in stop; setErrorReporter takes only
        // reportLock.
        val reporter = synchronized(this) {
            // A stale engine's death is dropped, so a death never crosses a stop/start boundary.
            if (engine !== dying) return
            synchronized(reportLock) {
                // With no reporter the death is parked and the null makes the outer elvis return.
                errorReporter.also { if (it == null) pendingDeath = true }
            }
        } ?: return
        // Runs outside both locks, so a slow reporter does not block start, stop or
        // setErrorReporter.
        reporter.invoke(DEATH_REPORT)
    }

    /** Forward the core-owned ConfigResponse blob into the current engine, if any. */
    fun applyConfigBytes(configJson: ByteArray) {
        // With no engine the config is dropped, not queued.
        val e = current ?: return
        if (!e.applyConfig(configJson)) {
            // The core could not parse the config: log it rather than swallow the rejection.
            logger.w("Rust core rejected the config")
        }
    }

    /** The started engine, or null before [start] — the existing not-ready guard path. */
    val current: CoreEngine?
        // JVM test backdoor: without an app nothing calls start(), so resolve (and cache) the
        // engine behind the system-property switch.
        get() = engine ?: if (jvmTestRaw == null) null else jvmTestEngine()

    /**
     * Install a pre-built engine, replacing the current and the test engine; null just clears
     * both. Test-only: no entry point in release code.
     */
    @Synchronized
    internal fun installForTest(e: CoreEngine?) {
        // Clearing testEngine too means a backdoor read afterwards builds a fresh test engine
        // rather than returning the old one.
        engine = null
        testEngine = null
        e?.let { install(it) }
    }

    /**
     * Receives engine-death reports; a death reported before any reporter was set is delivered
     * here at once. Cleared by [stop].
     */
    fun setErrorReporter(report: (String) -> Unit) {
        // The parked flag is taken and cleared atomically, so one parked death reaches only one
        // reporter.
        val pending = synchronized(reportLock) {
            errorReporter = report
            val wasPending = pendingDeath
            pendingDeath = false
            wasPending
        }
        if (pending) report(DEATH_REPORT)
    }

    /**
     * Start the shared engine from the core-owned ConfigResponse blob and the launch timestamp.
     * Already started → the existing engine, untouched. Library unavailable → an error is logged
     * and null is returned; nothing is published, so a later call tries again.
     */
    @Synchronized
    fun start(
        configJson: ByteArray?,
        nowMs: Long,
        areaModes: Int = EngineAreaModes.ALL_ON,
        seed: Long = System.nanoTime(),
    ): CoreEngine? {
        // Idempotent: a started engine is returned as is, and arguments are ignored.
        engine?.let { return it }
        // With the test property set, the test engine is returned and never placed in the engine
        // slot, so stop does not destroy it.
        if (jvmTestRaw != null) return jvmTestEngine()
        return NativeCoreBackend.create(configJson, seed, nowMs, areaModes)
            ?.let { CoreEngine(it).also(::install) }
            // A missing native library would otherwise silently disable every Rust-backed
            // capability: say it plainly.
            ?: run {
                logger.e("Rust core is unavailable; engine-owned calls will fail")
                null
            }
    }

    /**
     * Release the engine slot and destroy the engine. The slot and the reporter are cleared
     * together under this object's lock, so no death report crosses the stop/start boundary;
     * the engine itself is destroyed after the lock. A failed start publishes nothing and has
     * nothing to clear.
     */
    fun stop() {
        // Same monitor as start, so start and stop never interleave.
        val stopped = synchronized(this) {
            val e = engine
            engine = null
            synchronized(reportLock) {
                errorReporter = null
                pendingDeath = false
            }
            e
        }
        // Destroyed after the slot is cleared, so a death from this engine is dropped in
        // reportDeath.
        stopped?.destroy()
    }

    private val reportLock = Any()

    // --- JVM test backdoor ---------------------------------------------------
    // JVM tests need an engine without an application: a system property, read once at load,
    // backs a lazily created singleton.
    internal const val JVM_PROPERTY = "cloudx.rustCore"

    /**
     * Read once when the object initialises; setting the property later has no effect.
     */
    internal val jvmTestRaw: String? = System.getProperty(JVM_PROPERTY)
    private val testLock = Any()

    // Volatile so the lock-free fast path cannot return an engine whose construction has not
    // happened-before for the reading thread.
    @Volatile
    private var testEngine: CoreEngine? = null

    /** The JVM-test engine, created on first use or after the previous one died. */
    private fun jvmTestEngine(): CoreEngine? =
        testEngine?.takeUnless(CoreEngine::isDead) ?: synchronized(testLock) { createJvmTestEngine() }

    /** Re-checks under [testLock] and creates (and caches) a new test engine when needed. */
    private fun createJvmTestEngine(): CoreEngine? {
        // Re-checked under the lock so concurrent callers create at most one engine; a dead one is
        // replaced.
        testEngine?.takeUnless(CoreEngine::isDead)?.let { return it }
        if (jvmTestRaw == null) return null
        // No config, fixed seed 1 and clock 0.
        val backend = NativeCoreBackend.create(null, 1L, 0L, EngineAreaModes.ALL_ON)
            ?: error(
                "$JVM_PROPERTY is set but the host library is missing; build it with " +
                    "cargo build --release --features jni",
            )
        // Without a main looper on the JVM, posts run inline.
        return CoreEngine(backend, mainPoster = MainPoster { it() }).also { testEngine = it }
    }
}
