package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/** An ad view's slot size in dp. */
data class CloudXAdViewSize(val w: Int, val h: Int) {
    override fun toString(): String = "${w}x$h"

    companion object {
        /** The standard banner. */
        val standard = CloudXAdViewSize(320, 50)
    }
}

/** A network's banner or MREC ad: [load] ends in one [CloudXAdViewAdapterListener] load call. */
abstract class CloudXAdViewAdapter : CloudXDestroyable {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
}

interface CloudXAdViewAdapterListener {
    /** [view] shows the ad once the SDK adds it to the slot. */
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdExpanded(extraInfo: Bundle? = null)
    fun onAdCollapsed(extraInfo: Bundle? = null)
}

/** What a [CloudXAdViewAdapterFactory] builds an adapter from, for one bid. */
class CloudXAdViewAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val adViewSize: CloudXAdViewSize,
    val listener: CloudXAdViewAdapterListener,
    val logger: CloudXLogger,
)

/** Builds a network's [CloudXAdViewAdapter]; an adapter package names it `BannerFactory`. */
fun interface CloudXAdViewAdapterFactory {
    fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}
