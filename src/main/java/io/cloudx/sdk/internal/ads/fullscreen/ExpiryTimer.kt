package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.delay

// Expiry timer: waits out the deadline and re-arms while the remaining time keeps shrinking.
// When the remaining time stops shrinking it gives up, at once for waits above 1 ms and after
// more than two 1 ms re-arms in a row otherwise.
internal suspend fun expiryTimer(
    deadline: BidDeadline,
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
) {
    var rearms = 0
    // The 1 ms floor keeps a spent or negative remaining time from becoming delay(0).
    var wait = deadline.remainingMs().coerceAtLeast(1L)
    delay(wait)
    while (true) {
        if (deadline.isExpired()) {
            manager.onHeldAdExpired(loadedAd)
            return
        }
        if (deadline.remainingMs() < wait) {
            rearms = 0
        } else if (wait > 1L || ++rearms > 2) {
            return
        }
        wait = deadline.remainingMs().coerceAtLeast(1L)
        delay(wait)
    }
}
