package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.internal.CXLogger

/** Builds the parameter objects the SDK hands to adapters. */
internal object AdapterParamsFactory {

    fun createLoadParams(tryStart: () -> Boolean): CloudXAdapterLoadParams = CloudXAdapterLoadParams(tryStart)

    fun createShowParams(activity: Activity): CloudXAdapterShowParams = CloudXAdapterShowParams(activity)

    /**
     * A banner adapter's parameters: the bid's [adapterExtras] and [adapterInfo] become its server
     * extras, and it logs as [networkName] of [adUnitId].
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: Map<String, String>,
        adapterInfo: Map<String, String>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        networkName: String,
    ): CloudXAdViewAdapterParams = CloudXAdViewAdapterParams(
        context = context,
        adUnitId = adUnitId,
        adm = adm,
        serverExtras = Bundle().apply { (adapterInfo + adapterExtras).forEach(::putString) },
        adViewSize = adViewSize,
        listener = listener,
        logger = CXLogger.forAdUnit(tag = networkName, adUnitId = adUnitId),
    )
}
