/*
 * Supplies the AdMob (non-Ad Manager) side of GoogleAdSource: a plain AdRequest tagged with the
 * cloudx request agent, and an AdView for banners.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView

/** AdMob (non-GAM). No admanager types reachable from this object. */
internal object AdMobSource : GoogleAdSource {
    override fun request(): AdRequest = AdRequest.Builder().setRequestAgent("cloudx").build()
    override fun bannerView(context: Context): BaseAdView = AdView(context)
}
