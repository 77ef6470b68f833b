/*
 * Turns SharedPreferences change callbacks into a cold flow. Each collector registers its own
 * listener, which emits Unit when a watched key changes or when the key is null. awaitClose
 * unregisters the listener when collection ends.
 */
package io.cloudx.sdk.internal.debugger

import android.content.SharedPreferences

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits when a watched SharedPreferences key changes or the preferences are cleared.
 */
internal fun iabPreferenceChanges(
    prefs: SharedPreferences,
    keys: Set<String>
): Flow<Unit> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in keys) {
            trySend(Unit)
        }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
