package io.cloudx.sdk.internal.util

import android.os.Bundle
import org.json.JSONObject
import java.util.UUID

internal fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * Copies the object's entries into a [Bundle]: strings, booleans, ints, longs and doubles keep
 * their type, nested objects become nested bundles, anything else its string form.
 */
internal fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    keys().forEach { key ->
        when (val value = opt(key)) {
            null, JSONObject.NULL -> Unit
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            else -> bundle.putString(key, value.toString())
        }
    }
}
