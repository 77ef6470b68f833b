/*
 * Packages the state of one fullscreen show (the done and displayed deferreds, the terminal, shown
 * and impression flags, the scope, the timeout, the manager, the loaded ad and the ad) into a
 * callback. Each call hands those same objects to armShowTimeoutGuard, so changes made through the
 * Ref holders persist between calls.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Implementing () -> Unit lets this object be passed anywhere a plain no-argument callback is
 * expected.
 */
internal class FullscreenShowAction(
    private val done: CompletableDeferred<Unit>,
    private val terminalHandled: Ref.BooleanRef,
    private val shown: Ref.ObjectRef<TransferableFillWrapper?>,
    private val impressed: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val showTimeoutMs: Long,
    private val manager: FullscreenAdManager<*, *>,
    private val loadedAd: LoadedAd<*>,
    private val displayed: CompletableDeferred<Unit>,
    private val showAd: CloudXAd,
) : () -> Unit {
    /**
     * Forwards every field to armShowTimeoutGuard on each call.
     */
    override fun invoke() = armShowTimeoutGuard(
        done,
        terminalHandled,
        shown,
        impressed,
        scope,
        showTimeoutMs,
        manager,
        loadedAd,
        displayed,
        showAd
    )
}
