/*
 * Posts a JSON arbiter request with bearer auth on the IO context and reads the named winner from
 * the reply.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Posts arbiter requests to [url]; [timeoutMs] bounds each call (no bound when null). */
internal class ArbiterApi(
    context: Context,
    private val url: String,
    private val timeoutMs: Long?,
    private val client: OkHttpClient = CloudXHttpClient.instance,
) {
    /** The winning bid's id, or null when the call fails, times out or names no winner. */
    suspend fun winnerId(appKey: String, request: JSONObject): String? = withIOContext {
        val httpRequest = Request.Builder()
            .url(url)
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .post(request.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Any failure becomes null instead of an exception, whether it is a transport error, a
        // timeout or a body that is not a JSON object.
        runCatching {
            val call = client.newCall(httpRequest)
            // The call timeout spans the whole exchange, from connect through reading the body; a
            // null timeoutMs keeps the client's own settings.
            timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
            // use closes the response. A 200 with {"winnerId":""} or with no winnerId gives a
            // blank optString and so null, and a non-2xx status gives null too.
            call.execute().use { response ->
                if (!response.isSuccessful) null
                else JSONObject(response.body?.string().orEmpty()).optString("winnerId").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }
}
