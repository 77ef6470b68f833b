package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import io.cloudx.adapter.googlecommon.LoadErrorKind
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementType

/** Request and banner view of one Google product. */
internal interface GoogleAdSource {
    fun request(): AdRequest
    fun bannerView(context: Context): BaseAdView
}

internal fun adSource(config: PlacementConfig): GoogleAdSource = when (config.type) {
    PlacementType.Gam -> GamSource
    PlacementType.AdMob -> AdMobSource
}

/** Google's load error code as a [LoadErrorKind]: no fill (3), an invalid request (1, 8) is fatal. */
internal fun Int.toLoadErrorKind(): LoadErrorKind = when (this) {
    AdRequest.ERROR_CODE_NO_FILL -> LoadErrorKind.NoFill
    AdRequest.ERROR_CODE_INVALID_REQUEST, 8 -> LoadErrorKind.Fatal
    else -> LoadErrorKind.Transient
}
