package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent
import io.cloudx.sdk.internal.ads.AdOrigin

/** Tells where each fill of an ad unit came from: an auction, a saved bid or a mediator. */
internal interface FillSourceNotifier {
    fun onFill(adUnitId: String, origin: AdOrigin)
}

internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun onFill(adUnitId: String, origin: AdOrigin) = Unit
}

/** Sends each fill's source as a broadcast inside the app's own package. */
internal class BroadcastFillSourceNotifier(context: Context) : FillSourceNotifier {
    private val appContext = context.applicationContext

    override fun onFill(adUnitId: String, origin: AdOrigin) {
        appContext.sendBroadcast(
            Intent(ACTION_FILL_SOURCE).setPackage(appContext.packageName)
                .putExtra("adUnitId", adUnitId)
                .putExtra("origin", origin.name),
        )
    }

    companion object {
        const val ACTION_FILL_SOURCE = "io.cloudx.sdk.FILL_SOURCE"
    }
}
