/*
 * Supplies the Google Ad Manager side of GoogleAdSource: an AdManagerAdRequest tagged with the
 * cloudx request agent and an AdManagerAdView for banners; LegacyPreloaderFacade uses its request
 * for Gam placements.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

/** Google Ad Manager. */
internal object GamSource : GoogleAdSource {
    override fun request(): AdManagerAdRequest = AdManagerAdRequest.Builder().setRequestAgent("cloudx").build()
    override fun bannerView(context: Context): BaseAdView = AdManagerAdView(context)
}
