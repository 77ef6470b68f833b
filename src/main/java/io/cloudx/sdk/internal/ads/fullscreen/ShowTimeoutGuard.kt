package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

// Await adapter display confirmation with a show-timeout guard
internal suspend fun showTimeoutGuard(
    showTimeoutMs: Long,
    terminalHandled: Ref.BooleanRef,
    impressed: Ref.BooleanRef,
    loadedAd: LoadedAd<*>,
    manager: FullscreenAdManager<*, *>,
    showAd: CloudXAd,
    done: CompletableDeferred<Unit>,
    displayed: CompletableDeferred<Unit>,
) {
    // If the adapter does not confirm display within showTimeoutMs, fail the show with a typed
    // error and release the loaded ad, unless another terminal path already handled it.
    if (withTimeoutOrNull(showTimeoutMs) { displayed.await() } == null &&
        !terminalHandled.element
    ) {
        // Set first so a later terminal path sees the show as handled and does not report it
        // twice.
        terminalHandled.element = true
        // The deferred loss is reported only when neither this flag nor the wrapper recorded an
        // impression.
        if (!impressed.element && !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression) {
            manager.reportDeferredExpiryLoss(loadedAd)
        }
        // The loaded ad is released before the listener hears of the failure.
        manager.destroyLastLoadedAd()
        val timeoutFailure = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
            "Ad did not confirm display within $showTimeoutMs ms."
        )
        manager.recordShowFailure(loadedAd.telemetry, loadedAd.winningBidderWireName, timeoutFailure)
        manager.listener?.onAdDisplayFailed(showAd, timeoutFailure)
        done.complete(Unit)
    }
}
