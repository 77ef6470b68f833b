// Stand-in for the CloudX SDK backend (not rebuilt): a small HTTP server on a free loopback port,
// started by tests and the example. It answers the init request with the config of
// cloudx-backend/config.json (every "{base}" in it replaced by this server's own URL) and records
// every request it receives.
package io.cloudx.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class CloudXBackendStub private constructor(private val server: HttpServer, data: JSONObject) {

    /** One received request; header names are lower case. */
    data class RecordedRequest(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        val appKey: String? get() = headers["authorization"]?.removePrefix("Bearer ")
    }

    /** An HTTP answer: status, extra headers and a JSON (or empty) body. */
    data class Answer(val status: Int, val headers: Map<String, String> = emptyMap(), val body: String = "")

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** The URL the SDK's init server setting points at. */
    val initUrl: String = "$baseUrl/init"

    private val appKeys: Set<String> = data.getJSONArray("appKeys").let { keys -> (0 until keys.length()).map(keys::getString).toSet() }
    private val configTemplate: String = data.getJSONObject("config").toString()
    private val scripted = ConcurrentHashMap<String, ConcurrentLinkedQueue<Answer>>()

    /** Every request received, oldest first. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    init {
        handle("/init", ::answerInit)
        handle("/telemetry") { Answer(200) }
        handle("/revenue") { Answer(200) }
        handle("/arbiter", ::answerArbiter)
        handle("/nefta") { request ->
            val userId = JSONObject(request.body).optString("userId").ifBlank { "nefta-${request.body.hashCode().toUInt()}" }
            Answer(200, body = JSONObject().put("userId", userId).toString())
        }
        handle("/remotelog") { Answer(200) }
    }

    /** Serves [path] with [handler]; scripted answers for the path come first. */
    fun handle(path: String, handler: (RecordedRequest) -> Answer) {
        server.createContext(path) { exchange ->
            try {
                respond(exchange, handler)
            } finally {
                exchange.close()
            }
        }
    }

    /** The next request to [path] gets [answer] instead of its normal one (queued in order). */
    fun enqueueAnswer(path: String, answer: Answer) {
        scripted.getOrPut(path) { ConcurrentLinkedQueue() }.add(answer)
    }

    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.path == path }

    /** Waits up to [timeoutMs] until [count] requests to [path] have arrived; returns them. */
    fun awaitRequests(path: String, count: Int = 1, timeoutMs: Long = 5_000): List<RecordedRequest> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (requestsTo(path).size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return requestsTo(path)
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange, handler: (RecordedRequest) -> Answer) {
        val request = RecordedRequest(
            method = exchange.requestMethod,
            path = exchange.requestURI.path,
            headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
            body = exchange.requestBody.readBytes().toString(Charsets.UTF_8),
        )
        requests += request
        val answer = scripted[exchange.httpContext.path]?.poll() ?: handler(request)
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = answer.body.toByteArray()
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** The config for a known app key, its URLs pointing back here; 401 for any other key. */
    private fun answerInit(request: RecordedRequest): Answer {
        if (request.method != "POST" || request.appKey !in appKeys) return Answer(401, body = """{"error":"unknown app key"}""")
        return Answer(200, body = configTemplate.replace("{base}", baseUrl))
    }

    /** Names the bid with the highest revenue per impression (a `price` is a CPM); none when no bid is priced. */
    private fun answerArbiter(request: RecordedRequest): Answer {
        val bids = JSONObject(request.body).getJSONArray("bids")
        val winner = (0 until bids.length()).map(bids::getJSONObject)
            .map { bid -> bid to bid.optDouble("revenue", bid.optDouble("price") / 1000.0) }
            .filter { (_, revenue) -> !revenue.isNaN() }
            .maxByOrNull { (_, revenue) -> revenue }
            ?.first ?: return Answer(204)
        return Answer(200, body = JSONObject().put("winnerId", winner.getString("id")).toString())
    }

    companion object {
        /** Starts a server on a free loopback port, answering with the config of [dataResource]. */
        @JvmStatic
        @JvmOverloads
        fun start(dataResource: String = "cloudx-backend/config.json"): CloudXBackendStub {
            val text = CloudXBackendStub::class.java.classLoader!!.getResource(dataResource)!!.readText()
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "cloudx-backend-stub").apply { isDaemon = true } }
            return CloudXBackendStub(server, JSONObject(text)).also { server.start() }
        }
    }
}
