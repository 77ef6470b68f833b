package io.cloudx.sdk.internal.nefta

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.BuildConfig
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The Nefta user id this device was given, kept across sessions. */
internal class CXNeftaStateRepository private constructor(private val prefs: SharedPreferences) {
    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    companion object {
        private const val KEY_USER_ID = "nefta_user_id"

        suspend fun create(context: Context): CXNeftaStateRepository = withIOContext {
            CXNeftaStateRepository(context.getSharedPreferences("cloudx_nefta", Context.MODE_PRIVATE))
        }
    }
}

/** Builds the Nefta init request: app, SDK, country and the user id known so far. */
internal class CXNeftaRequestProvider(private val context: Context, private val country: String?) {
    fun build(userId: String?): JSONObject = JSONObject()
        .put("bundle", context.packageName)
        .put("sdkVersion", BuildConfig.SDK_VERSION_NAME)
        .put("country", country)
        .put("userId", userId)
}

/** Posts the Nefta init request to [url]. */
internal class CXNeftaApi(context: Context, private val url: String, private val client: OkHttpClient = CloudXHttpClient.instance) {
    /** The answer's JSON, or null when the call fails. */
    suspend fun init(request: JSONObject): JSONObject? = withIOContext {
        val httpRequest = Request.Builder().url(url).post(request.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        runCatching {
            client.newCall(httpRequest).execute().use { response ->
                if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null
            }
        }.getOrNull()
    }
}

/** Initializes Nefta for this session once, keeping the user id it hands out. [cancel] stops it. */
internal class CXNeftaService(
    private val stateRepository: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
) {
    private val logger = CXLogger.forComponent("CXNeftaService")
    private val scope = ThreadUtils.createIOScope("CXNeftaService")

    init {
        scope.launch {
            val answer = api.init(requestProvider.build(stateRepository.userId))
            val userId = answer?.optString("userId")?.takeIf { it.isNotBlank() }
            if (userId == null) {
                logger.w("Nefta init failed")
            } else {
                stateRepository.userId = userId
            }
        }
    }

    fun cancel() = scope.cancel()
}
