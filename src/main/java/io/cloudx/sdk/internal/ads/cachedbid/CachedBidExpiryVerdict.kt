package io.cloudx.sdk.internal.ads.cachedbid

/** Expiry verdict for a stored bid. */
internal sealed interface CachedBidExpiryVerdict {
    /**
     * decideCachedBidExpiry only builds this with remainingMs > 0 and ageMs >= 0.
     */
    data class Fresh(val remainingMs: Long, val ageMs: Long) : CachedBidExpiryVerdict
    /**
     * decideCachedBidExpiry only builds this with ageMs at or past the effective TTL.
     */
    data class Expired(val ageMs: Long) : CachedBidExpiryVerdict
    /** The wall clock went BELOW the bid's saved instant: the clock was rewound. */
    data object ClockRewound : CachedBidExpiryVerdict
    /** Automatic network time is off: the clock is not trustworthy. */
    data object UntrustedClock : CachedBidExpiryVerdict
}
