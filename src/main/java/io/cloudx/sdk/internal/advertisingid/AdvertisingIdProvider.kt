/*
 * Serves the device Advertising ID together with its limit-ad-tracking flag, as one process-wide
 * instance per context. A value in memory is returned first. If there is none, a value saved in
 * DeviceIdStore is returned and a background refresh starts. Only when neither exists does the
 * caller wait for a live Play Services query. Concurrent refreshes share one Deferred under a
 * lock. Each fetch updates both the memory cache and the store.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Singleton facade for accessing the device's Advertising ID (IFA). */
internal class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider"),
) {
    companion object {
        private val singleton = ContextSingleton { AdvertisingIdProvider(it) }
        const val ANONYMOUS_ADVERTISING_ID: String = "00000000-0000-0000-0000-000000000000"
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"
        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }

    private val logger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Volatile so that callers reading without the lock see values written by fetches on IO
     * threads.
     */
    @Volatile
    private var cached: AdvertisingIdData? = null

    /**
     * Set and cleared only while holding lock, so at most one active fetch is shared at a time.
     */
    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null
    private val lock = Any()

    suspend fun getAdvertisingId(): AdvertisingIdData {
        cached?.let { return it }
        val persisted = withIOContext { persistedOrNull() }
        // Checked again because a fetch may have finished while the store was being read.
        cached?.let { return it }
        // A saved value is returned at once, but it may be stale, so a refresh runs in the
        // background.
        if (persisted != null) {
            cached = persisted
            warmUp()
            return persisted
        }
        return refreshAndJoin()
    }

    /**
     * Fire-and-forget: if a fetch is already active it is joined rather than duplicated.
     */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    private suspend fun refreshAndJoin(): AdvertisingIdData {
        val deferred = synchronized(lock) {
            // A finished or cancelled Deferred is not active, so it is replaced with a new fetch.
            inFlight?.takeIf { it.isActive } ?: run {
                scope.async { fetchAndStore() }
                    .also { request ->
                        inFlight = request
                        request.invokeOnCompletion {
                            synchronized(lock) {
                                // Clears the slot only if it still holds this request, so a newer
                                // request stored later is kept.
                                if (inFlight == request) {
                                    inFlight = null
                                }
                            }
                        }
                    }
            }
        }
        return deferred.await()
    }

    /**
     * Results by case: a failed read gives the anonymous ID with tracking limited; tracking
     * limited gives the anonymous ID with the flag true; tracking allowed but no ID gives the
     * anonymous ID with the flag false.
     */
    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val info = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get advertising ID", e)
            null
        }
        // Query failed — assume limit-ad-tracking is enabled as the safe default (we cannot
        // confirm tracking is allowed without a successful read). If we successfully read and
        // the user has opted in, this will be false.
        val isLimitAdTracking = info?.isLimitAdTrackingEnabled ?: true
        val advertisingId = when {
            info == null -> ANONYMOUS_ADVERTISING_ID
            info.isLimitAdTrackingEnabled -> ANONYMOUS_ADVERTISING_ID
            else -> info.id ?: ANONYMOUS_ADVERTISING_ID
        }
        val data = AdvertisingIdData(
            advertisingId = advertisingId,
            isLimitAdTrackingEnabled = isLimitAdTracking
        )
        // The memory cache is updated before the store writes, so in-process readers see the new
        // value first.
        cached = data
        store.putString(KEY_ADVERTISING_ID, data.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, data.isLimitAdTrackingEnabled)
        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")
        data
    }

    private fun persistedOrNull(): AdvertisingIdData? {
        // With no saved ID there is nothing to return; a missing flag defaults to true, tracking
        // limited.
        val id = store.getString(KEY_ADVERTISING_ID) ?: return null
        return AdvertisingIdData(
            advertisingId = id,
            isLimitAdTrackingEnabled = store.getBoolean(KEY_LIMIT_AD_TRACKING, true)
        )
    }
}
