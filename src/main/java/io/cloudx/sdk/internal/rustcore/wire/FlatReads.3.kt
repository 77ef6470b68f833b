package io.cloudx.sdk.internal.rustcore.wire

import java.nio.ByteBuffer

/**
 * Every accessor here is a member extension, so it can only be called where a FlatReads instance
 * is in scope, such as inside a subclass or a with(...) block.
 */
abstract class FlatReads {
    abstract val buf: ByteBuffer

    // ========== Typed field accessors ==========

    fun MetricGatesWV.gates(i: Int): MetricGateWV = MetricGateWV(child(p, element(p, cs(p, 3), i)))

    /**
     * Any nonzero value reads as true, not only 1.
     */
    val AcceptResultWV.accepted: Boolean get() = cs(p, 1) != 0L

    /**
     * toInt() keeps only the low 32 bits, so a stored value above Int.MAX_VALUE wraps to a
     * negative number.
     */
    val AdapterHealthWV.activeLoads: Int get() = ss(p, 6).toInt()

    val AdOpportunityWV.adOpportunityId: Int get() = ss(p, 2).toInt()

    val TrackingUrlsWV.adRevenue: String get() = str(ss(p, 11))

    val AuctionRequestWV.adType: AdType get() = enum_(adTypeValues, ss(p, 2))

    /** Optional field: a zero slot means absent, which reads as false. */
    val AdUnitConfigWV.adTypeUnknown: Boolean get() { val slot = ss(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    /**
     * A zero slot skips boxed() and passes 0L to tokText, so an absent field never dereferences
     * slot 0.
     */
    val LoadAttemptWV.adUnitDataJson: String get() { val slot = cs(p, 3); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    /**
     * Returns 0L both when the field is absent and when the boxed value is 0. Callers cannot tell
     * these two cases apart from this value.
     */
    val LoadAttemptWV.adUnitDataJsonRef: Long get() { val slot = cs(p, 3); return if (slot != 0L) boxed(p, slot) else 0L }

    val AdUnitConfigWV.adUnitEnabled: Boolean get() = ss(p, 1) != 0L

    val AdUnitKeyWV.adUnitId: String get() = str(ss(p, 0))

    val CachedBidWV.adUnitId: String get() = str(ss(p, 5))

    val AdUnitAuctionWV.adUnitId: String get() = str(ss(p, 1))

    val LoadAttemptWV.adUnitName: String get() = str(co(p, 9))

    val AdUnitAuctionWV.adUnitName: String get() = str(ss(p, 4))

    val AdUnitAuctionWV.adUnitType: String get() = str(ss(p, 3))

    /**
     * The boxed value is read as a Long and then narrowed to Int. An absent field reads as 0.
     */
    val AppInfoWV.adapterApiVersion: Int get() { val slot = ss(p, 19); return (if (slot != 0L) boxed(p, slot) else 0L).toInt() }

    /** Element count of a list slot is held in its upper 32 bits. */
    val BidWV.adapterExtrasSize: Int get() = (ss(p, 23) ushr 32).toInt()

    val BidWV.adaptercode: String get() = str(ss(p, 9))

    val BidWV.admLen: Int get() = ss(p, 4).toInt()

    val BidWV.admSource: AdmSource get() = enum_(admSourceValues, ss(p, 13))

    val BidWV.admStart: Int get() = ss(p, 3).toInt()

    val BidWV.admText: String get() = str(ss(p, 14))

    /**
     * For example, a slot holding 0x0000_0003_0000_0010 gives a size of 3. The low half is ignored
     * here.
     */
    val BidWV.adomainSize: Int get() = (ss(p, 21) ushr 32).toInt()

    /**
     * Returned as the full 64-bit value with no narrowing, unlike the Int fields.
     */
    val CacheAgeWV.ageMs: Long get() = ss(p, 0)

    val LoadDecisionWV.allow: Boolean get() = cs(p, 2) != 0L

    val ShowDecisionWV.allow: Boolean get() = cs(p, 2) != 0L

    val CacheDecisionWV.allow: Boolean get() = cs(p, 2) != 0L

    val AppInfoWV.androidApiLevel: Int get() { val slot = ss(p, 18); return (if (slot != 0L) boxed(p, slot) else 0L).toInt() }

    val RuntimeInfoWV.androidWebViewVersion: String get() = str(ss(p, 2))

    val AppInfoWV.appBuildNumber: String get() = str(ss(p, 2))

    val AppInfoWV.appBundle: String get() = str(ss(p, 0))

    val AppInfoWV.appDistribution: String get() = str(ss(p, 3))

    val NativeAssetsWV.appIconUrl: String get() = str(ss(p, 0))

    val NativeAssetsWV.appName: String get() = str(ss(p, 1))

    val RuntimeInfoWV.appUptimeMs: Long get() { val slot = ss(p, 4); return if (slot != 0L) boxed(p, slot) else 0L }

    val RuntimeInfoWV.appUptimeWallMs: Long get() { val slot = ss(p, 5); return if (slot != 0L) boxed(p, slot) else 0L }

    val AppInfoWV.appVersion: String get() = str(ss(p, 1))

    /**
     * The same field name sits at different indices and slot kinds in different view types. Each
     * index belongs to its own type's layout.
     */
    val CachedBidWV.arbiterAuctionPayload: String get() { val slot = ss(p, 11); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val AuctionResultWV.arbiterAuctionPayload: String get() { val slot = cs(p, 5); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val CachedBidWV.arbiterAuctionPayloadRef: Long get() { val slot = ss(p, 11); return if (slot != 0L) boxed(p, slot) else 0L }

    val AuctionResultWV.arbiterAuctionPayloadRef: Long get() { val slot = cs(p, 5); return if (slot != 0L) boxed(p, slot) else 0L }

    val BidWV.arbiterBidPayload: String get() { val slot = ss(p, 22); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val CachedBidWV.arbiterBidPayload: String get() { val slot = ss(p, 12); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val BidWV.arbiterBidPayloadRef: Long get() { val slot = ss(p, 22); return if (slot != 0L) boxed(p, slot) else 0L }

    val CachedBidWV.arbiterBidPayloadRef: Long get() { val slot = ss(p, 12); return if (slot != 0L) boxed(p, slot) else 0L }

    val ArbitrationWV.arbitrationId: Int get() = cs(p, 1).toInt()

    val AreaEventWV.area: Area get() = enum_(areaValues, cs(p, 1))

    val AttemptStatsWV.attemptCount: Int get() = ss(p, 0).toInt()

    val AttemptStartedWV.attemptId: Int get() = cs(p, 1).toInt()

    val LoadAttemptWV.attemptId: Int get() = cs(p, 1).toInt()

    val AttemptSucceededWV.attemptId: Int get() = cs(p, 1).toInt()

    val AttemptFailedWV.attemptId: Int get() = cs(p, 2).toInt()

    val AttemptPlanWV.attemptId: Int get() = cs(p, 1).toInt()

    val AttemptStatsWV.attemptLoadCount: Int get() = ss(p, 1).toInt()

    /**
     * The slot holds raw IEEE 754 bits, which are reinterpreted rather than converted. For
     * example, 0x3FF0000000000000 reads as 1.0 and a zero slot reads as 0.0.
     */
    val AttemptStatsWV.attemptLoadPriceSum: Double get() = Double.fromBits(ss(p, 2))

    val AttemptReportWV.attemptPayloadsSize: Int get() = (cs(p, 5) ushr 32).toInt()

    val AttemptSummaryWV.attemptPayloadsSize: Int get() = (ss(p, 4) ushr 32).toInt()

    val AuctionRequestWV.auctionId: String get() = str(ss(p, 1))

    val BidLoadedWV.auctionId: String get() = str(cs(p, 1))

    val AuctionStartedWV.auctionId: String get() = str(cs(p, 1))

    val BidLoadFailedWV.auctionId: String get() = str(cs(p, 1))

    val BidShownWV.auctionId: String get() = str(cs(p, 1))

    val BidShowFailedWV.auctionId: String get() = str(cs(p, 1))

    val BidClickedWV.auctionId: String get() = str(cs(p, 1))

    val AuctionFinishedWV.auctionId: String get() = str(cs(p, 1))

    val BidClosedWV.auctionId: String get() = str(cs(p, 1))

    val BidImpressionWV.auctionId: String get() = str(cs(p, 1))

    val LoadAttemptWV.auctionId: String get() = str(cs(p, 5))

    val AuctionCancelledWV.auctionId: String get() = str(cs(p, 1))

    val AttemptPlanWV.auctionId: String get() = str(cs(p, 2))

    val BidRewardedWV.auctionId: String get() = str(cs(p, 1))

    val AdUnitAuctionWV.auctionId: String get() = str(ss(p, 0))

    val BidLoadStartedWV.auctionId: String get() = str(cs(p, 1))

    val BidExpiredWV.auctionId: String get() = str(cs(p, 1))

    val BidDiscardedWV.auctionId: String get() = str(cs(p, 1))

    /**
     * This is read directly, without the zero check and boxed() step that CachedBidWV uses for the
     * same field.
     */
    val WinnerPayloadsWV.auctionPayload: String get() = tokText(ss(p, 1))

    val ShowPayloadsWV.auctionPayload: String get() = tokText(ss(p, 2))

    val CachedBidWV.auctionPayload: String get() { val slot = ss(p, 9); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val AuctionResultWV.auctionPayload: String get() = tokText(cs(p, 4))

    /**
     * Returns the slot value itself as the reference. CachedBidWV.auctionPayloadRef returns the
     * unboxed value instead.
     */
    val WinnerPayloadsWV.auctionPayloadRef: Long get() = ss(p, 1)

    val ShowPayloadsWV.auctionPayloadRef: Long get() = ss(p, 2)

    val CachedBidWV.auctionPayloadRef: Long get() { val slot = ss(p, 9); return if (slot != 0L) boxed(p, slot) else 0L }

    /**
     * The same direct read as WinnerPayloadsWV. arbiterAuctionPayloadRef on this type, however,
     * goes through boxed().
     */
    val AuctionResultWV.auctionPayloadRef: Long get() = cs(p, 4)

    val AdapterHealthWV.autoDisabled: Boolean get() = ss(p, 5) != 0L

    val FlagsWV.b: Boolean get() = ss(p, 5) != 0L

    val AppStateWV.backgrounded: Boolean get() = ss(p, 0) != 0L

    val RetryPolicyWV.baseDelayMs: Long get() = cs(p, 2)

    val AuctionRequestWV.bidDeadlineBinding: Boolean get() = ss(p, 6) != 0L

    val CachedBidWV.bidId: String get() = str(ss(p, 0))

    val BidNoticeWV.bidId: String get() = str(cs(p, 4))

    val BidLoadedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidLoadFailedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidShownWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidShowFailedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidClickedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidClosedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidImpressionWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidSlotWV.bidIndex: Int get() = ss(p, 0).toInt()

    val BidRewardedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidLoadStartedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidExpiredWV.bidIndex: Int get() = cs(p, 2).toInt()

    val BidDiscardedWV.bidIndex: Int get() = cs(p, 2).toInt()

    val WinnerPayloadsWV.bidPayload: String get() = tokText(ss(p, 2))

    val ShowPayloadsWV.bidPayload: String get() = tokText(ss(p, 0))

    val BidWV.bidPayload: String get() = tokText(ss(p, 8))

    val LoadRequestWV.bidPayload: String get() = tokText(ss(p, 4))

    val CachedBidWV.bidPayload: String get() { val slot = ss(p, 10); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val WinnerPayloadsWV.bidPayloadRef: Long get() = ss(p, 2)

    val ShowPayloadsWV.bidPayloadRef: Long get() = ss(p, 0)

    val BidWV.bidPayloadRef: Long get() = ss(p, 8)

    val LoadRequestWV.bidPayloadRef: Long get() = ss(p, 4)

    val CachedBidWV.bidPayloadRef: Long get() { val slot = ss(p, 10); return if (slot != 0L) boxed(p, slot) else 0L }

    val TrackingUrlsWV.bidReq: String get() = str(ss(p, 1))

    val BidderInitWV.bidder: String get() = str(cs(p, 1))

    val BidderStatusWV.bidder: String get() = str(cs(p, 1))

    val BidderStateWV.bidder: String get() = str(ss(p, 0))

    /**
     * The count is the upper 32 bits of the list slot in cs position 4.
     */
    val ArbitrationWV.bidsSize: Int get() = (cs(p, 4) ushr 32).toInt()

    val AuctionResultWV.bidsSize: Int get() = (cs(p, 10) ushr 32).toInt()

    val HttpRequestWV.body: ByteArray get() = bytes(cs(p, 2))

    val HttpResponseWV.body: ByteArray get() = bytes(cs(p, 3))

    val BeaconRequestWV.body: ByteArray get() = bytes(cs(p, 3))

    val ResolveResultWV.body: ByteArray get() = bytes(cs(p, 3))

    val HttpPostWV.body: ByteArray get() = bytes(cs(p, 2))

    val AttemptPlanWV.budgetMs: Long get() = cs(p, 5)

    val BidLoadStartedWV.budgetMs: Long get() = cs(p, 3)

    val AdUnitConfigWV.cacheEnabled: Boolean get() = ss(p, 3) != 0L

    val CacheStateWV.cachedExpired: Boolean get() = ss(p, 1) != 0L

    val CacheStateWV.cachedReady: Boolean get() = ss(p, 0) != 0L

    val CreativeSettingsWV.cardsSize: Int get() = (ss(p, 7) ushr 32).toInt()

    val ErrorWV.cause: String get() = str(ss(p, 2))

    val TrackingUrlsWV.click: String get() = str(ss(p, 8))

    val NativeAssetsWV.clickThrough: String get() = str(ss(p, 3))

    val NativeAssetsWV.clickTracking: String get() = str(ss(p, 5))

    val CreativeSettingsWV.clickableVideo: Boolean get() = ss(p, 3) != 0L

    /**
     * These are also raw double bits, as with attemptLoadPriceSum.
     */
    val CreativeSettingsWV.closeDelayS: Double get() = Double.fromBits(ss(p, 0))

    val ShowOptionsWV.closeMetric: Boolean get() = cs(p, 5) != 0L

    val ShowCommandWV.closeMetric: Boolean get() = cs(p, 4) != 0L

    val CloseOptionsWV.closeMetric: Boolean get() = cs(p, 1) != 0L
}
