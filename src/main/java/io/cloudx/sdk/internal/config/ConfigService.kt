package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps [store] up to date for a session: refetches the config every [refreshIntervalMs] through
 * [fetch] (the init request again, answering the raw config JSON), hands each answer to the store,
 * and persists the identity of applied configs.
 */
internal class ConfigService(
    context: Context,
    val store: ConfigStore,
    private val fetch: suspend () -> CXResult<String>,
    private val refreshIntervalMs: Long = DEFAULT_REFRESH_INTERVAL_MS,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("ConfigService")
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope = ThreadUtils.createIOScope("ConfigService")
    private var refreshJob: Job? = null

    @Volatile
    private var cancelled = false

    /** The config the session serves now; null once cancelled. */
    fun getResolvedConfig(): Config? = if (cancelled) null else store.current.config

    /** Starts the refresh loop; repeated calls keep the one loop. */
    @Synchronized
    fun startBackgroundRefresh() {
        if (cancelled || refreshJob != null) return
        refreshJob = scope.launch {
            while (isActive) {
                delay(refreshIntervalMs)
                refreshOnce()
            }
        }
    }

    /** Fetches the config once and offers it to the store. */
    suspend fun refreshOnce(): ApplyResult? = when (val answer = fetch()) {
        is CXResult.Failure -> null.also { logger.w("Config refresh failed: ${answer.error.formattedMessage}") }
        is CXResult.Success -> try {
            val candidate = parseConfigCandidate(answer.value)
            store.applyCandidate(candidate, candidate.configRevision, ApplySource.Refresh)
        } catch (e: Exception) {
            null.also { logger.w("Config refresh answer unreadable: ${e.message}") }
        }
    }

    /** Stores the identity of an applied snapshot. */
    fun persistApplied(snapshot: ConfigSnapshot) {
        prefs.edit()
            .putString(KEY_REVISION, snapshot.revision?.toJson()?.toString())
            .putLong(KEY_FETCHED_AT, snapshot.fetchedAt)
            .apply()
    }

    fun cancel() {
        cancelled = true
        scope.cancel()
    }

    companion object {
        const val DEFAULT_REFRESH_INTERVAL_MS = 15 * 60 * 1000L
        private const val PREFS_NAME = "io.cloudx.sdk.config"
        private const val KEY_REVISION = "applied_revision"
        private const val KEY_FETCHED_AT = "applied_fetched_at"
    }
}
