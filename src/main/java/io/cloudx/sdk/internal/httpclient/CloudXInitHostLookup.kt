/*
 * Resolves hostnames through a pinned lookup path, but only for hosts the predicate accepts and
 * only while sinkhole rescue is enabled; in every other case it returns an empty list. A resolve
 * first checks a per-host answer cache stamped with the rescue epoch. On a miss it either joins an
 * in-flight HostCall for the same hostname or registers its own call and runs the walk. The owning
 * caller hands its addresses or UnknownHostException to joined callers through finish, then
 * unregisters the call.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Resolves SDK init hosts through a pinned lookup path while sinkhole rescue is enabled.
 *
 * Only hostnames accepted by [isInitHost] are looked up. Concurrent lookups of one hostname share a single walk,
 * bounded by a 4-second deadline ([CAP_MS]).
 *
 * Non-empty answers are cached for 60 seconds per rescue epoch, for at most 32 hostnames.
 */
internal class CloudXInitHostLookup(
    private val pinnedLookup: (String) -> PinnedWalk,
    private val isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
    private val nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
    private val onUsed: (String, Long, String?, DnsFilteredReason?) -> Unit = ::trackInitHostPin,
    // onJoined fires once per time a call joins an in-flight identical lookup rather than starting its own.
    private val onJoined: (String) -> Unit = {},
) : HostResolver {

    // Wraps a plain Dns, filtering its result through routableAnswers. The providerId is null, so
    // the success log line has no "via" suffix.
    constructor(
        dns: Dns,
        isInitHost: (String) -> Boolean = { CloudXResilientDns.isSdkInitHost(it) },
        nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
        onUsed: (String, Long, String?, DnsFilteredReason?) -> Unit = ::trackInitHostPin,
        onJoined: (String) -> Unit = {},
    ) : this(
        { host: String -> PinnedWalk(routableAnswers(dns.lookup(host)), null) },
        isInitHost,
        nowMs,
        onUsed,
        onJoined,
    )

    override fun resolve(hostname: String): List<InetAddress> = resolveAfter(hostname, priorFailure = null)

    /** Like [resolve], but passes [priorFailure] on to [onUsed]. */
    override fun resolve(hostname: String, priorFailure: DnsFilteredReason): List<InetAddress> =
        resolveAfter(hostname, priorFailure)

    private fun resolveAfter(hostname: String, priorFailure: DnsFilteredReason?): List<InetAddress> {
        // Rejected hosts get an empty list rather than an exception.
        if (!isInitHost(hostname)) return emptyList()
        if (!CloudXResilientDns.sinkholeRescueEnabled()) {
            // Dropping the entry ensures that re-enabling rescue forces a fresh walk for this
            // host.
            answers.remove(hostname)
            return emptyList()
        }
        val epoch = CloudXResilientDns.sinkholeRescueEpoch()
        // A lock-free fast path. An entry stored at now=1_000 expires at 61_000 and is served only
        // while nowMs() is below that and the epoch still matches.
        answers[hostname]?.let { cached ->
            if (cached.epoch == epoch && cached.expiresAtMs > nowMs()) return cached.addresses
        }
        // One coalesced walk per hostname; concurrent callers share it under one deadline.
        val call = HostCall(nowMs())
        // A registered call older than CAP_MS is replaced rather than joined, so a stuck walk
        // cannot hold new callers. The identity check in finally stops the stale owner from
        // unregistering its replacement.
        val ownedCall = synchronized(calls) {
            val existing = calls[hostname]
            if (existing != null && existing.withinCap(nowMs())) existing
            else call.also { calls[hostname] = it }
        }
        val joinedOtherWalk = ownedCall !== call
        if (joinedOtherWalk) {
            onJoined(hostname)
            // Joiners wait against the owner's deadline, not their own. A caller joining 3 s in
            // waits at most about 1 s.
            return ownedCall.await()
        }
        var addresses: List<InetAddress> = emptyList()
        var failure: UnknownHostException? = null
        try {
            val now = nowMs()
            // Rechecks the cache after winning ownership, because an earlier owner may have stored
            // an answer since the fast-path check.
            answers[hostname]?.let { cached ->
                if (cached.epoch == epoch && cached.expiresAtMs > now) {
                    addresses = cached.addresses
                    return addresses
                }
                answers.remove(hostname)
            }
            val startedAt = System.nanoTime()
            val walk = pinnedLookup(hostname)
            addresses = walk.addresses
            val providerId = walk.providerId
            // Stores the answer only if rescue is still on and the epoch did not change during the
            // walk. The TTL counts from now, taken before the walk.
            if (addresses.isNotEmpty() && CloudXResilientDns.sinkholeRescueEnabled() && epoch == CloudXResilientDns.sinkholeRescueEpoch()) {
                answers[hostname] = CachedAnswer(addresses, now + DOH_POSITIVE_TTL_MS, epoch)
            }
            // Eviction runs even after an empty walk; this host's entry is protected.
            evict(now, hostname)
            // Empty walks skip logging and onUsed.
            if (addresses.isEmpty()) return addresses
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
            val viaSuffix = providerId?.let { " via $it" } ?: ""
            logger.i("Pinned lookup recovered $hostname$viaSuffix in ${elapsedMs}ms")
            onUsed(hostname, elapsedMs, providerId, priorFailure)
            return addresses
        } catch (e: UnknownHostException) {
            // Joined callers rethrow this same exception. Any other exception leaves failure null,
            // so joiners receive the empty list.
            failure = e
            throw e
        } finally {
            // Releases the waiters first, then unregisters the call, but only if it is still the
            // registered one.
            call.finish(addresses, failure)
            synchronized(calls) { if (calls[hostname] === call) calls.remove(hostname) }
        }
    }

    private data class CachedAnswer(
        val addresses: List<InetAddress>,
        val expiresAtMs: Long,
        val epoch: Int,
    )

    /** One hostname's in-flight lookup, shared by the callers that join it. */
    private inner class HostCall(private val startedAtMs: Long) {
        private val lock = Object()
        private var done = false
        private var result: List<InetAddress> = emptyList()
        private var error: UnknownHostException? = null

        /**
         * Waits in slices of 1 to 20 ms and rechecks the injected clock each time. For example, 3
         * ms remaining waits 3 ms, and 500 ms remaining waits 20 ms.
         */
        fun await(): List<InetAddress> = synchronized(lock) {
            val deadline = startedAtMs + CAP_MS
            while (!done) {
                val remaining = deadline - nowMs()
                if (remaining <= 0L) throw UnknownHostException("pinned lookup timed out")
                try {
                    lock.wait(remaining.coerceAtMost(20L).coerceAtLeast(1L))
                } catch (interrupted: InterruptedException) {
                    // Restores the interrupt flag before converting the interruption into a lookup
                    // failure.
                    Thread.currentThread().interrupt()
                    throw UnknownHostException("pinned lookup interrupted")
                }
            }
            // A result that completes at or after the deadline is still reported as a timeout.
            if (nowMs() >= deadline) throw UnknownHostException("pinned lookup timed out")
            error?.let { throw it }
            result
        }

        fun finish(addresses: List<InetAddress>, failure: UnknownHostException?) = synchronized(lock) {
            result = addresses
            error = failure
            done = true
            lock.notifyAll()
        }

        /**
         * The bound is inclusive. A call joined at exactly startedAtMs + 4_000 is accepted, but
         * await then throws immediately because no time remains.
         */
        fun withinCap(nowMs: Long): Boolean = nowMs <= startedAtMs + CAP_MS
    }

    companion object {
        private const val CAP_MS = 4_000L
        private const val DOH_POSITIVE_TTL_MS = 60_000L
        private const val MAX_CACHED_HOSTS = 32
        /**
         * One lazily built pinned lookup is shared by both shared and renderer.
         */
        private val pinnedLookup: (String) -> PinnedWalk by lazy { createPinnedLookup() }

        val shared: CloudXInitHostLookup by lazy { CloudXInitHostLookup(pinnedLookup) }

        /** Resolver for the renderer: accepts any hostname and reports nothing to the init-host metric. */
        val renderer: CloudXInitHostLookup by lazy {
            CloudXInitHostLookup(
                pinnedLookup = pinnedLookup,
                isInitHost = { true },
                onUsed = suppressInitHostMetric,
            )
        }

        /** No-op [onUsed] shared by [renderer] and [forRenderer]. */
        internal val suppressInitHostMetric: (String, Long, String?, DnsFilteredReason?) -> Unit = { _, _, _, _ -> }

        fun createPinnedLookup(): (String) -> PinnedWalk {
            // Each HTTP call through this client is capped at 2 seconds and is not retried on
            // connection failure.
            val fastClient = OkHttpClient.Builder()
                // Pinned lookups always go direct and never through a configured proxy.
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(2_000, TimeUnit.MILLISECONDS)
                .readTimeout(2_000, TimeUnit.MILLISECONDS)
                .callTimeout(2_000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build()
            return rememberingPinnedLookup { hostname, endpoint, depth -> pinnedQuery(fastClient, endpoint, hostname, depth) }
        }

        /** Builds a renderer resolver that looks hostnames up through [dns]. */
        internal fun forRenderer(
            dns: Dns,
            nowMs: () -> Long = { TimeProviderService().elapsedRealtime() },
        ): CloudXInitHostLookup = CloudXInitHostLookup(
            dns,
            isInitHost = { true },
            nowMs = nowMs,
            onUsed = suppressInitHostMetric,
        )
    }

    // First drops every expired entry except keep. If more than 32 remain, it then removes the
    // earliest-expiring other entries one at a time. With 34 fresh entries, the two with the
    // smallest expiresAtMs go. The loop stops if only keep is left.
    private fun evict(now: Long, keep: String) {
        answers.entries.filter { it.key != keep && it.value.expiresAtMs <= now }
            .forEach { answers.remove(it.key) }
        while (answers.size > MAX_CACHED_HOSTS) {
            val oldest = answers.entries.filter { it.key != keep }.minByOrNull { it.value.expiresAtMs } ?: break
            answers.remove(oldest.key)
        }
    }

    private val logger: CloudXLogger = CXLogger.forComponent("InitHostLookup")
    // Read and written without a lock, while calls is mutated only inside synchronized(calls).
    private val answers = ConcurrentHashMap<String, CachedAnswer>()
    private val calls = ConcurrentHashMap<String, HostCall>()
}
