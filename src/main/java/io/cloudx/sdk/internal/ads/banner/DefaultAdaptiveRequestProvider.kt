package io.cloudx.sdk.internal.ads.banner

import android.content.res.Resources
import io.cloudx.sdk.CloudXAdViewConfiguration

/**
 * The adaptive part of a banner's bid request from the app's [configuration]: its width, else the
 * window width; its maximum height only for an inline adaptive banner.
 */
internal fun DefaultAdaptiveRequestProvider(
    configuration: CloudXAdViewConfiguration = CloudXAdViewConfiguration.builder().build(),
): AdaptiveBannerRequest {
    val metrics = Resources.getSystem().displayMetrics
    return AdaptiveBannerRequest(
        widthDp = configuration.adaptiveWidth ?: (metrics.widthPixels / metrics.density).toInt(),
        maxHeightDp = configuration.inlineMaximumHeight
            .takeIf { configuration.adaptiveType == CloudXAdViewConfiguration.AdaptiveType.INLINE },
    )
}
