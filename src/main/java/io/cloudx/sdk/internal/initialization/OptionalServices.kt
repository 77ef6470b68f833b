/*
 * Holds three optional services, each built from a Config by the builder. install builds all
 * three, and reconcile rebuilds only those whose inputs differ; both hold reconcileMutex, so
 * replacements never overlap. lifecycleLock guards the fields and the stopped flag. Builders run
 * outside that lock, and an instance finished after stop is stopped or cancelled instead of
 * stored. After stop, every field stays null.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdCarryState
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mutable holder for optional services.
 * Each service can be independently created or replaced by [reconcile] without affecting others.
 */
internal class OptionalServices(private val builder: OptionalServiceBuilder) {

    companion object {
        /** Holder built with [OptionalServiceBuilder.None]. */
        fun empty() = OptionalServices(OptionalServiceBuilder.None)
    }

    /**
     * Volatile so readers outside the lock see the latest reference; writes happen only inside
     * lifecycleLock.
     */
    @Volatile var ilrdTracker: IlrdTracker? = null
        private set
    @Volatile var neftaService: CXNeftaService? = null
        private set
    @Volatile var arbiterService: ArbiterService? = null
        private set

    /**
     * Set once and never cleared; read and written only under lifecycleLock.
     */
    private var stopped = false
    private val reconcileMutex = Mutex()
    private val lifecycleLock = Any()

    /**
     * The field is nulled before building, so readers get null during the rebuild rather than the
     * old instance; the old arbiter gets no shutdown call.
     */
    private fun replaceArbiter(config: Config) {
        synchronized(lifecycleLock) {
            if (stopped) return
            arbiterService = null
        }

        val newInstance = builder.arbiter(config)

        synchronized(lifecycleLock) {
            if (!stopped) arbiterService = newInstance
        }
    }

    private suspend fun replaceIlrd(config: Config) {
        val oldInstance = synchronized(lifecycleLock) {
            if (stopped) return
            ilrdTracker.also { ilrdTracker = null }
        }

        // Hand-off runs outside the lock; any returned state is passed to the new tracker through
        // adopt before it is published.
        val carryState: IlrdCarryState? = oldInstance?.handOff()

        val newInstance = builder.ilrd(config)
        if (carryState != null) {
            newInstance?.adopt(carryState)
        }

        // Stays true unless stop ran during the build, in which case the new tracker is stopped
        // below, outside the lock.
        var adopted = true
        synchronized(lifecycleLock) {
            if (stopped) {
                adopted = false
            } else {
                ilrdTracker = newInstance
            }
        }
        if (!adopted) newInstance?.stop()
    }

    private suspend fun replaceNefta(config: Config) {
        val oldInstance = synchronized(lifecycleLock) {
            if (stopped) return
            neftaService.also { neftaService = null }
        }

        // The old service is cancelled before its replacement is built, so the two never run
        // together.
        oldInstance?.cancel()

        val newInstance = builder.nefta(config)

        var adopted = true
        synchronized(lifecycleLock) {
            if (stopped) {
                adopted = false
            } else {
                neftaService = newInstance
            }
        }
        if (!adopted) newInstance?.cancel()
    }

    /** Initial create of all services. */
    suspend fun install(config: Config) = reconcileMutex.withLock {
        replaceIlrd(config)
        replaceNefta(config)
        replaceArbiter(config)
    }

    /**
     * Compare [previous] and [current], replacing only the services whose inputs actually changed.
     */
    suspend fun reconcile(previous: Config, current: Config) = reconcileMutex.withLock {
        // ILRD depends on both the revenue endpoint URL and the account name.
        val ilrdNeedsRecreate =
            (previous.sdkAdRevenueEndpointUrl == null) != (current.sdkAdRevenueEndpointUrl == null) ||
                previous.accountName != current.accountName
        // Only a switch between null and non-null counts: a URL changing from one non-null value
        // to another with the same accountName keeps the tracker.
        if (ilrdNeedsRecreate) replaceIlrd(current)

        if (previous.neftaInitUrl != current.neftaInitUrl || previous.country != current.country) {
            replaceNefta(current)
        }

        if (previous.arbiterEndpointUrl != current.arbiterEndpointUrl || previous.arbiterTimeoutMs != current.arbiterTimeoutMs) {
            replaceArbiter(current)
        }
    }

    /** Stop ILRD and Nefta and drop the arbiter; later replacements are ignored. */
    fun stop() {
        // Instances are captured and cleared under the lock, then stopped outside it; a second
        // call returns early.
        val oldIlrd: IlrdTracker?
        val oldNefta: CXNeftaService?
        synchronized(lifecycleLock) {
            if (stopped) return
            stopped = true
            oldIlrd = ilrdTracker
            oldNefta = neftaService
            ilrdTracker = null
            neftaService = null
            arbiterService = null
        }
        oldIlrd?.stop()
        oldNefta?.cancel()
    }
}
