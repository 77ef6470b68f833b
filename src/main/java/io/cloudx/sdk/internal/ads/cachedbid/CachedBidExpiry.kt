package io.cloudx.sdk.internal.ads.cachedbid

import kotlin.ranges.coerceAtLeast

// ─────────────────────────────────────────────────────────────────────────────
//  Elapsed ↔ wall conversions
// ─────────────────────────────────────────────────────────────────────────────

/** Receipt backdate: the bid arrived `ttl - remaining` before the boot now. */
internal fun backdatedReceivedAtElapsedMs(elapsedNowMs: Long, ttlMs: Long, remainingMs: Long): Long =
    elapsedNowMs - (ttlMs - remainingMs).coerceAtLeast(0)

/** The boot-relative receipt as a wall instant. */
internal fun cachedBidSavedAtWallMs(receivedAtElapsedMs: Long, elapsedNowMs: Long, wallNowMs: Long): Long =
    wallNowMs - (elapsedNowMs - receivedAtElapsedMs)

// ─────────────────────────────────────────────────────────────────────────────
//  Expiry decision
// ─────────────────────────────────────────────────────────────────────────────

/**
 * The single expiry decision, in priority order, computed from wall time:
 *  1. Automatic network time off → the clock cannot be trusted.
 *  2. Wall time before the bid's saved instant → the clock was rewound.
 *  3. Otherwise expired once the age reaches the effective TTL, else fresh.
 */
internal fun decideCachedBidExpiry(
    record: CachedBidRecord,
    wallNowMs: Long,
    autoTime: Boolean,
): CachedBidExpiryVerdict {
    // 1. Trust gate first.
    if (!autoTime) return CachedBidExpiryVerdict.UntrustedClock
    // Saved at wall 1_000 and now 4_000 gives age 3_000.
    val ageMs = wallNowMs - record.savedAtWallMs
    // 2. Wall time went below the bid's saved instant.
    if (ageMs < 0) return CachedBidExpiryVerdict.ClockRewound
    // 3. Reaching the effective TTL exactly already counts as expired.
    return if (ageMs >= record.effectiveTtlMs) {
        // Here the age is at least the effective TTL.
        CachedBidExpiryVerdict.Expired(ageMs)
    } else {
        // With TTL 5_000 and age 3_000 this is Fresh(2_000, 3_000); the remaining time is always
        // above zero here.
        CachedBidExpiryVerdict.Fresh(record.effectiveTtlMs - ageMs, ageMs)
    }
}
