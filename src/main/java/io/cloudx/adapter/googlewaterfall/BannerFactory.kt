package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/** The SDK finds this by name and builds a [GoogleWaterfallAdViewAdapter] per Google banner or MREC bid. */
internal object BannerFactory : CloudXAdViewAdapterFactory {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        GoogleWaterfallAdViewAdapter(params.adm, params.serverExtras, params.listener, params.logger)
}

/** The Google ad unit a bid's server extras name (`ad_unit_id`). */
internal val Bundle.adUnitId: String? get() = getString("ad_unit_id")
