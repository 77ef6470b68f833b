package io.cloudx.sdk.internal.privacy

import android.content.SharedPreferences
import io.cloudx.sdk.internal.debugger.iabPreferenceChanges
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hands the IAB consent strings that a consent platform keeps in the app's default preferences to
 * [forward]: once when listening starts, then on every change until [stopListening].
 */
internal class PrivacyForwarder(
    private val prefs: SharedPreferences,
    private val forward: (Map<String, String>) -> Unit,
) {
    private val scope = ThreadUtils.createIOScope("PrivacyForwarder")
    private var job: Job? = null

    @Synchronized
    fun startListening() {
        if (job != null) return
        job = scope.launch {
            forward(read())
            iabPreferenceChanges(prefs, IAB_KEYS).collect { forward(read()) }
        }
    }

    @Synchronized
    fun stopListening() {
        job?.cancel()
        job = null
    }

    private fun read(): Map<String, String> =
        IAB_KEYS.mapNotNull { key -> runCatching { prefs.getString(key, null) }.getOrNull()?.let { key to it } }.toMap()

    companion object {
        val IAB_KEYS = setOf("IABTCF_TCString", "IABGPP_HDR_GppString", "IABUSPrivacy_String")
    }
}
