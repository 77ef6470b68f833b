package io.cloudx.sdk.internal.ads.cachedbid

/**
 * The outcome of reading a stored bid; only Found carries a record.
 */
internal sealed interface CachedBidRead {
    data class Found(val record: CachedBidRecord, val version: String) : CachedBidRead
    data object Missing : CachedBidRead
    /** The stored bid could not be read. */
    data object Unreadable : CachedBidRead
}
