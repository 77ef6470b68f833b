/*
 * Contract for a fullscreen ad: set extras, load, check isAdReady, then show on an Activity, while
 * listeners receive ad, revenue and expiry callbacks.
 */
package io.cloudx.sdk

import android.app.Activity
import org.json.JSONException

interface CloudXFullscreenAd<T : CloudXFullscreenAdListener> : CloudXDestroyable {

    fun isAdReady(): Boolean

    @Throws(JSONException::class)
    fun setExtraParameter(key: String, value: Any?)

    fun load()

    /**
     * The shorter overloads pass null for the placement and custom data they leave out.
     */
    fun show(activity: Activity) = show(activity, null, null)

    fun show(activity: Activity, placement: String?) = show(activity, placement, null)

    fun show(activity: Activity, placement: String?, customData: String?)

    var listener: T?

    var revenueListener: CloudXAdRevenueListener?

    var expirationListener: CloudXAdExpirationListener?
}
