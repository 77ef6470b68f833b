// Stand-in for the CloudX SDK backend (not rebuilt): a small HTTP server on a free loopback port,
// started by tests and the example. It answers the init request with the config of
// cloudx-backend/config.json (every "{base}" in it replaced by this server's own URL), bids on
// native ad units with markup computed from the bid request, on banner, MREC and full-screen ad
// units with a Google waterfall bid (banners with native bids when their data says so), and on ad
// units its data marks as video with a VAST bid; serves the markup's images and video files, and
// records every request it receives (the ads' beacons among them).
package io.cloudx.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray

class CloudXBackendStub private constructor(private val server: HttpServer, data: JSONObject) {

    /** One received request; header names are lower case. */
    data class RecordedRequest(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        val appKey: String? get() = headers["authorization"]?.removePrefix("Bearer ")
    }

    /** An HTTP answer: status, extra headers and a JSON (or empty) body, or [bytes] of the type its headers name. */
    data class Answer(val status: Int, val headers: Map<String, String> = emptyMap(), val body: String = "", val bytes: ByteArray? = null)

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** The URL the SDK's init server setting points at. */
    val initUrl: String = "$baseUrl/init"

    private val appKeys: Set<String> = data.getJSONArray("appKeys").let { keys -> (0 until keys.length()).map(keys::getString).toSet() }
    private val configTemplate: String = data.getJSONObject("config").toString()
    private val adUnits: Map<String, JSONObject> = data.getJSONObject("config").getJSONArray("adUnits")
        .let { units -> (0 until units.length()).map(units::getJSONObject) }.associateBy { it.getString("id") }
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
        handle("/auction", ::answerAuction)
        handle("/img/") { request -> Answer(200, mapOf("Content-Type" to "image/png"), bytes = solidPng(request.path.substringAfterLast('/'))) }
        handle("/track/") { Answer(200) }
        handle("/media/") { request -> Answer(200, mapOf("Content-Type" to videoType(request.path)), bytes = videoBytes(request.path)) }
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
        val bytes = answer.bytes ?: answer.body.toByteArray()
        if (answer.bytes == null && bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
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

    /**
     * Two ranked native bids for a native ad unit of the config data (or a banner or MREC one whose
     * data sets `stubNativeInBanner`), priced from its id; one Google waterfall bid for any other ad
     * unit whose data names a Google ad unit in `stubGoogleAdUnitId`, that id its markup; one CloudX
     * VAST bid for an ad unit whose data sets `stubVast` ("video", or "no-media" for a document
     * without media files); 204 for any other ad unit, and for one the data marks `stubNoFill`.
     */
    private fun answerAuction(request: RecordedRequest): Answer {
        val bidRequest = JSONObject(request.body)
        val imp = bidRequest.getJSONArray("imp").getJSONObject(0)
        val adUnitId = imp.getString("tagid")
        val unit = adUnits[adUnitId]?.takeIf { !it.optBoolean("stubNoFill") } ?: return Answer(204)
        val format = unit.optString("format")
        // A CPM between 2.00 and 2.99 that stays the same for an ad unit; the second bid bids 80% of it.
        val cpm = 2.0 + Math.floorMod(adUnitId.hashCode(), 100) / 100.0
        val bids = JSONArray()
        val googleAdUnitId = unit.optString("stubGoogleAdUnitId")
        when {
            format == "native" || unit.optBoolean("stubNativeInBanner") -> for (rank in 1..2) {
                val bidId = "${bidRequest.getString("id")}-$rank"
                bids.put(
                    JSONObject()
                        .put("id", bidId)
                        .put("impid", imp.optString("id"))
                        .put("price", if (rank == 1) cpm else Math.round(cpm * 80) / 100.0)
                        .put("adm", nativeMarkup(adUnitId, unit.optString("name", adUnitId), rank, bidId).toString())
                        .put("adomain", JSONArray().put("advertiser.example"))
                        .put("ext", JSONObject().put("network", "CloudX").put("creativeType", "NATIVE").put("ttl", 600).put("rank", rank)),
                )
            }
            unit.has("stubVast") -> {
                val bidId = "${bidRequest.getString("id")}-1"
                bids.put(
                    JSONObject()
                        .put("id", bidId)
                        .put("impid", imp.optString("id"))
                        .put("price", cpm)
                        .put("adm", vastMarkup(adUnitId, unit.optString("name", adUnitId), bidId, unit.optString("stubVast") == "video"))
                        .put("adomain", JSONArray().put("advertiser.example"))
                        .put("mtype", 2)
                        .put("ext", JSONObject().put("network", "CloudX").put("creativeType", "VAST").put("ttl", 600).put("rank", 1)),
                )
            }
            googleAdUnitId.isNotEmpty() -> bids.put(
                JSONObject()
                    .put("id", "${bidRequest.getString("id")}-1")
                    .put("impid", imp.optString("id"))
                    .put("price", cpm)
                    .put("adm", googleAdUnitId)
                    .put(
                        "ext",
                        JSONObject().put("network", "GoogleWaterfall").put("ttl", 600).put("rank", 1)
                            .put("adapterExtras", JSONObject().put("ad_unit_id", googleAdUnitId)),
                    ),
            )
            else -> return Answer(204)
        }
        val response = JSONObject()
            .put("id", bidRequest.getString("id"))
            .put("seatbid", JSONArray().put(JSONObject().put("seat", "CloudX").put("bid", bids)))
            .put("ext", JSONObject().put("payload", "auction:${bidRequest.getString("id")}:$adUnitId"))
        return Answer(200, body = response.toString())
    }

    /** An OpenRTB Native 1.2 response whose images and trackers point back at this server. */
    private fun nativeMarkup(adUnitId: String, name: String, rank: Int, bidId: String): JSONObject {
        fun asset(id: Int, kind: String, value: JSONObject) = JSONObject().put("id", id).put(kind, value)
        fun data(type: Int, value: String) = JSONObject().put("type", type).put("value", value)
        return JSONObject()
            .put("ver", "1.2")
            .put(
                "assets",
                JSONArray()
                    .put(asset(1, "title", JSONObject().put("text", "$name ad $rank")))
                    .put(asset(2, "img", JSONObject().put("type", 3).put("url", "$baseUrl/img/main-$adUnitId-$rank.png").put("w", 1200).put("h", 627)))
                    .put(asset(3, "img", JSONObject().put("type", 1).put("url", "$baseUrl/img/icon-$adUnitId.png").put("w", 128).put("h", 128)))
                    .put(asset(4, "data", data(1, "Stub Advertiser")))
                    .put(asset(5, "data", data(2, "An ad for $name, bid $rank.")))
                    .put(asset(6, "data", data(3, "4.5")))
                    .put(asset(7, "data", data(12, "Install"))),
            )
            .put("link", JSONObject().put("url", "$baseUrl/track/click/$adUnitId"))
            .put("imptrackers", JSONArray().put("$baseUrl/track/imp/$bidId"))
    }

    /**
     * A VAST 3 inline ad: skippable after 5 of its 15 s, an MP4 and a WebM file of this server (none
     * when not [withMedia]), and impression, progress, click and error URLs back at its `/track/`.
     */
    private fun vastMarkup(adUnitId: String, name: String, bidId: String, withMedia: Boolean): String {
        val track = "$baseUrl/track/vast"
        val events = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close")
            .joinToString("") { """<Tracking event="$it"><![CDATA[$track/$it/$bidId]]></Tracking>""" }
        val media = if (!withMedia) "" else
            """<MediaFile delivery="progressive" type="video/mp4" width="1280" height="720" bitrate="1500"><![CDATA[$baseUrl/media/$adUnitId-720p.mp4]]></MediaFile>""" +
                """<MediaFile delivery="progressive" type="video/webm" width="640" height="360" bitrate="800"><![CDATA[$baseUrl/media/$adUnitId-360p.webm]]></MediaFile>"""
        return """<VAST version="3.0"><Ad id="$bidId"><InLine><AdSystem>CloudX stand-in</AdSystem><AdTitle>$name</AdTitle>""" +
            """<Error><![CDATA[$track/error/$bidId/[ERRORCODE]]]></Error><Impression><![CDATA[$track/impression/$bidId]]></Impression>""" +
            """<Creatives><Creative><Linear skipoffset="00:00:05"><Duration>00:00:15</Duration><TrackingEvents>$events</TrackingEvents>""" +
            """<VideoClicks><ClickThrough><![CDATA[$baseUrl/landing/$adUnitId]]></ClickThrough><ClickTracking><![CDATA[$track/click/$bidId]]></ClickTracking></VideoClicks>""" +
            """<MediaFiles>$media</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
    }

    companion object {
        private fun videoType(path: String): String = if (path.endsWith(".webm")) "video/webm" else "video/mp4"

        /** The first bytes of a video file of [path]'s type (an MP4 `ftyp` box or the WebM magic); no video is drawn. */
        private fun videoBytes(path: String): ByteArray =
            if (path.endsWith(".webm")) byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
            else byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)

        /** A 16x16 PNG in one colour taken from [name], so that different images look different. */
        private fun solidPng(name: String): ByteArray {
            val rgb = name.hashCode()
            val row = ByteArray(1 + 16 * 3) { i -> if (i == 0) 0 else (rgb shr (8 * (2 - (i - 1) % 3))).toByte() }
            val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(16) { z.write(row) } } }
            val png = ByteArrayOutputStream()
            val out = DataOutputStream(png)
            fun chunk(type: String, content: ByteArray) {
                out.writeInt(content.size)
                val typed = type.toByteArray() + content
                out.write(typed)
                out.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            // 16x16, 8 bits per channel, RGB, default compression, filter and interlace.
            chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(16); writeInt(16); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return png.toByteArray()
        }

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
