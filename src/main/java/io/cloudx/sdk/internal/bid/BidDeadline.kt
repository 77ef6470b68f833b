package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long a bid may be shown after it was received when the bid names no TTL. */
internal val DEFAULT_BID_TTL: Duration = 30.minutes

/** The instant (elapsed realtime) after which a bid may no longer be shown. */
internal class BidDeadline(
    private val expiresAtElapsedMs: Long,
    private val timeProvider: TimeProviderService,
) {
    fun remainingMs(): Long = (expiresAtElapsedMs - timeProvider.elapsedRealtime()).coerceAtLeast(0)

    fun isExpired(): Boolean = timeProvider.elapsedRealtime() >= expiresAtElapsedMs
}

/** The deadline [ttl] after [receivedAtElapsedMs], or after now when the receipt is unknown. */
internal fun bidDeadline(receivedAtElapsedMs: Long?, ttl: Duration, timeProvider: TimeProviderService): BidDeadline =
    BidDeadline((receivedAtElapsedMs ?: timeProvider.elapsedRealtime()) + ttl.inWholeMilliseconds, timeProvider)
