package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Collects the [providers]' revenue records and posts them, one by one, to the revenue endpoint. */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val endpointUrl: String,
    private val client: OkHttpClient = CloudXHttpClient.instance,
) {
    /** Starts handing every provider's records to [onRecord]. */
    fun start(onRecord: (IlrdProvider, CloudXRevenueData) -> Unit) = providers.values.forEach { it.attach(onRecord) }

    fun stop() = providers.values.forEach { it.attach(null) }

    /** True when the endpoint accepted [body] (2xx). */
    suspend fun send(body: JSONObject): Boolean = withIOContext {
        val request = Request.Builder().url(endpointUrl).post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }
}
