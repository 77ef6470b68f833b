package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.InetAddress
import java.net.UnknownHostException

/** Resolves a hostname; the second form says why the plain lookup's answer was not used. */
internal interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>

    fun resolve(hostname: String, priorFailure: DnsFilteredReason): List<InetAddress>
}

/** Why the system resolver's answer for an init host was set aside. */
internal enum class DnsFilteredReason { NoAnswer, Sinkholed }

/** Where an address list came from: the system resolver or the pinned lookup. */
internal data class DnsOrigin(val hostname: String, val pinned: Boolean)

/** The answer of one pinned lookup walk and the provider that gave it. */
internal data class PinnedWalk(val addresses: List<InetAddress>, val providerId: String?)

/** A DNS-over-HTTPS resolver (JSON API) the pinned lookup may ask. */
internal data class DohEndpoint(val providerId: String, val url: String)

/** The answers a sinkhole gives (the unspecified address) are dropped. */
internal fun routableAnswers(addresses: List<InetAddress>): List<InetAddress> =
    addresses.filterNot { it.isAnyLocalAddress }

internal fun trackInitHostPin(host: String, elapsedMs: Long, providerId: String?, priorFailure: DnsFilteredReason?) =
    TelemetryMetricsCollector.instance.track(TelemetryMetric.InitHostPin(host, elapsedMs, providerId, priorFailure?.name))

/**
 * Walks [CloudXResilientDns.dohEndpoints] until one answers, starting with the one that answered
 * last time.
 */
internal fun rememberingPinnedLookup(query: (String, DohEndpoint, Int) -> List<InetAddress>): (String) -> PinnedWalk {
    var lastGood: DohEndpoint? = null
    return { hostname ->
        val endpoints = CloudXResilientDns.dohEndpoints
        val ordered = listOfNotNull(lastGood?.takeIf { it in endpoints }) + (endpoints - listOfNotNull(lastGood).toSet())
        ordered.firstNotNullOfOrNull { endpoint ->
            val answers = runCatching { routableAnswers(query(hostname, endpoint, 0)) }.getOrDefault(emptyList())
            if (answers.isEmpty()) null else PinnedWalk(answers, endpoint.providerId).also { lastGood = endpoint }
        } ?: PinnedWalk(emptyList(), null)
    }
}

/** One DNS-over-HTTPS JSON query for A records, following CNAMEs up to [MAX_CNAME_DEPTH] deep. */
internal fun pinnedQuery(client: OkHttpClient, endpoint: DohEndpoint, hostname: String, depth: Int): List<InetAddress> {
    val url = endpoint.url.toHttpUrl().newBuilder()
        .addQueryParameter("name", hostname)
        .addQueryParameter("type", "A")
        .build()
    val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
    val body = client.newCall(request).execute().use { it.body?.string().orEmpty() }
    val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
    val records = (0 until answers.length()).mapNotNull { answers.optJSONObject(it) }
    val addresses = records.filter { it.optInt("type") == 1 }
        .map { InetAddress.getByAddress(hostname, InetAddress.getByName(it.getString("data")).address) }
    if (addresses.isNotEmpty() || depth >= MAX_CNAME_DEPTH) return addresses
    val cname = records.firstOrNull { it.optInt("type") == 5 }?.optString("data")?.trimEnd('.') ?: return emptyList()
    return pinnedQuery(client, endpoint, cname, depth + 1)
}

private const val MAX_CNAME_DEPTH = 3

/**
 * The SDK's resolver: the system one, and for the init host, when its answer is missing or
 * sinkholed, the pinned lookup ([CloudXInitHostLookup]).
 */
@Suppress("DEPRECATION")
internal object CloudXResilientDns : Dns {

    /** DNS-over-HTTPS resolvers for the pinned lookup; none unless set. */
    @Volatile
    var dohEndpoints: List<DohEndpoint> = emptyList()

    /** True for the host of the selected init server. */
    fun isSdkInitHost(host: String): Boolean = CXDebugConfig.initServer.url.toHttpUrlOrNull()?.host == host

    fun sinkholeRescueEnabled(): Boolean = CXDebugConfig.sinkholeRescueEnabled

    fun sinkholeRescueEpoch(): Int = CXDebugConfig.sinkholeRescueEpoch.get()

    override fun lookup(hostname: String): List<InetAddress> {
        val system = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            emptyList()
        }
        val routable = routableAnswers(system)
        if (routable.isNotEmpty()) return ResolvedAnswers(hostname, false, routable)
        val reason = if (system.isEmpty()) DnsFilteredReason.NoAnswer else DnsFilteredReason.Sinkholed
        val pinned = CloudXInitHostLookup.shared.resolve(hostname, reason)
        if (pinned.isNotEmpty()) return ResolvedAnswers(hostname, true, pinned)
        throw UnknownHostException("No usable address for $hostname")
    }
}
