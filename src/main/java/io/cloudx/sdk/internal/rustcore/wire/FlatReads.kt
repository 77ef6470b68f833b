/*
 * Reads typed fields from flat records in buf, each addressed by a Long handle whose table start
 * the subclass resolves through at. Command records begin with an 8-byte header (16-bit kind,
 * 16-bit field count) and are read through cs or co, while other tables have no header and are
 * read through ss. Strings, bytes, lists and nested tables live past tailAt, referenced by slots
 * that pack a count in the upper 32 bits and a tail-relative offset in the lower; child turns such
 * a reference into a new handle. All reads are absolute and bounded by range, and payload tokens
 * go to CoreTokens by reference.
 */
package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import io.cloudx.sdk.internal.rustcore.tokens.CoreTokens
import java.nio.ByteBuffer

// Accessors that read fields from a flat wire handle and wrap them as held tokens,
// adapter extras, strings, or typed views over the handle.
internal abstract class FlatReads {

    // A zero slot means the field is absent; it is then passed to heldTok as 0
    // instead of being boxed.
    fun adUnitDataJsonHeld_fL1kzZI(h: Long): CoreToken =
        heldTok(cs(h, 3).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Slot 23 holds the extras list. element picks entry idx, and child resolves that entry to the
     * handle ExtraKvV wraps. The result is a view of one pair, not the whole list, so each
     * extra takes its own call with its own index.
     */
    fun adapterExtras_E0xhnW8(h: Long, idx: Int): ExtraKvV =
        ExtraKvV(child(h, element(h, ss(h, 23), idx))) // adapterExtras
    /**
     * Reads entry idx of the text list at headerless slot 21: element checks idx against the count
     * in the slot's upper half and returns that entry's own tail reference, which str decodes.
     * Unlike adapterExtras_E0xhnW8, there is no child step, because these entries are text
     * references rather than tables.
     */
    fun adomain_Ye1wgnY(h: Long, idx: Int): String =
        ((str((element(h, (((ss(h, 21)))), (idx))))))
    /**
     * Same optional-box pattern as adUnitDataJsonHeld_fL1kzZI, read from slot 11 of a headerless
     * table through ss rather than from a command record through cs.
     */
    fun arbiterAuctionPayloadHeld_cEW9pDI(h: Long): CoreToken =
        heldTok(ss(h, 11).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * The command-record form: cs(h, 5) lies 8 + 5 * 8 = 48 bytes past the table start, where
     * ss(h, 5) would read at 40, because cs skips the 8-byte header.
     */
    fun arbiterAuctionPayloadHeld_kli0hSs(h: Long): CoreToken =
        heldTok(cs(h, 5).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Slot 22 is unboxed only when non-zero; the _cEW9pDI variant below reads the same optional
     * shape from slot 12.
     */
    fun arbiterBidPayloadHeld_K5TLwKw(h: Long): CoreToken =
        heldTok(ss(h, 22).let { if (it != 0L) boxed(h, it) else 0L })
    fun arbiterBidPayloadHeld_cEW9pDI(h: Long): CoreToken =
        heldTok(ss(h, 12).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Every as* accessor from here on wraps the handle itself, unchanged, in the named view.
     * Nothing in these accessors checks which variant h holds, so the caller
     * must already know the handle's kind before choosing a view.
     */
    fun Long.asAdvAdoptInstall(): AdvAdoptInstallV = AdvAdoptInstallV(this)
    fun Long.asAdvCancelLoad(): AdvCancelLoadV = AdvCancelLoadV(this)
    fun Long.asAdvDestroyWrapper(): AdvDestroyWrapperV = AdvDestroyWrapperV(this)
    fun Long.asAdvDisplay(): AdvDisplayV = AdvDisplayV(this)
    fun Long.asAdvMetric(): AdvMetricV = AdvMetricV(this)
    fun Long.asAdvNotifyLoadFailed(): AdvNotifyLoadFailedV = AdvNotifyLoadFailedV(this)
    fun Long.asAdvNotifyLoaded(): AdvNotifyLoadedV = AdvNotifyLoadedV(this)
    fun Long.asAdvRecordRenderFailure(): AdvRecordRenderFailureV = AdvRecordRenderFailureV(this)
    fun Long.asAdvRejected(): AdvRejectedV = AdvRejectedV(this)
    fun Long.asAdvStartLoad(): AdvStartLoadV = AdvStartLoadV(this)
    fun Long.asArbiterRequestBuilt(): ArbiterRequestBuiltV = ArbiterRequestBuiltV(this)
    fun Long.asArbiterResponseParsed(): ArbiterResponseParsedV = ArbiterResponseParsedV(this)
    fun Long.asAuAwaitInit(): AuAwaitInitV = AuAwaitInitV(this)
    fun Long.asAuBidResponseParsed(): AuBidResponseParsedV = AuBidResponseParsedV(this)
    fun Long.asAuCheckWaterfallRevision(): AuCheckWaterfallRevisionV = AuCheckWaterfallRevisionV(this)
    fun Long.asAuCompleted(): AuCompletedV = AuCompletedV(this)
    fun Long.asAuCreateAdapter(): AuCreateAdapterV = AuCreateAdapterV(this)
    fun Long.asAuDestroyAdapter(): AuDestroyAdapterV = AuDestroyAdapterV(this)
    fun Long.asAuEvaluateQuality(): AuEvaluateQualityV = AuEvaluateQualityV(this)
    fun Long.asAuLoadAdapter(): AuLoadAdapterV = AuLoadAdapterV(this)
    fun Long.asAuOutcomes(): AuOutcomesV = AuOutcomesV(this)
    fun Long.asAuReportExpiry(): AuReportExpiryV = AuReportExpiryV(this)
    fun Long.asAuSessionLoadFailure(): AuSessionLoadFailureV = AuSessionLoadFailureV(this)
    fun Long.asAuSessionLoadSuccess(): AuSessionLoadSuccessV = AuSessionLoadSuccessV(this)
    fun Long.asAuSetBidOutcomes(): AuSetBidOutcomesV = AuSetBidOutcomesV(this)
    fun Long.asAuTrackAdapterLoad(): AuTrackAdapterLoadV = AuTrackAdapterLoadV(this)
    fun Long.asAuTrackLoadSuccess(): AuTrackLoadSuccessV = AuTrackLoadSuccessV(this)
    fun Long.asAuTrackLoss(): AuTrackLossV = AuTrackLossV(this)
    fun Long.asAuTrackWaitedOnInit(): AuTrackWaitedOnInitV = AuTrackWaitedOnInitV(this)
    fun Long.asBidRequestBuilt(): BidRequestBuiltV = BidRequestBuiltV(this)
    fun Long.asCacheMetric(): CacheMetricV = CacheMetricV(this)
    fun Long.asCancelTimer(): CancelTimerV = CancelTimerV(this)
    fun Long.asClearAuctionDedup(): ClearAuctionDedupV = ClearAuctionDedupV(this)
    fun Long.asConfigEnvelopeParsed(): ConfigEnvelopeParsedV = ConfigEnvelopeParsedV(this)
    fun Long.asConfigParsed(): ConfigParsedV = ConfigParsedV(this)
    fun Long.asConfigureEventRetry(): ConfigureEventRetryV = ConfigureEventRetryV(this)
    fun Long.asCoordAdopted(): CoordAdoptedV = CoordAdoptedV(this)
    fun Long.asCoordDepositResult(): CoordDepositResultV = CoordDepositResultV(this)
    fun Long.asCoordLoadAdmitted(): CoordLoadAdmittedV = CoordLoadAdmittedV(this)
    fun Long.asCoordLoadRejected(): CoordLoadRejectedV = CoordLoadRejectedV(this)
    fun Long.asCoordStatsReply(): CoordStatsReplyV = CoordStatsReplyV(this)
    fun Long.asDelegate(): DelegateV = DelegateV(this)
    fun Long.asEventPost(): EventPostV = EventPostV(this)
    fun Long.asEventPostReady(): EventPostReadyV = EventPostReadyV(this)
    fun Long.asEventPostSettle(): EventPostSettleV = EventPostSettleV(this)
    fun Long.asFillCancelPending(): FillCancelPendingV = FillCancelPendingV(this)
    fun Long.asFillDestroy(): FillDestroyV = FillDestroyV(this)
    fun Long.asFillForget(): FillForgetV = FillForgetV(this)
    fun Long.asFillResumeRendering(): FillResumeRenderingV = FillResumeRenderingV(this)
    fun Long.asFillSuspendRendering(): FillSuspendRenderingV = FillSuspendRenderingV(this)
    fun Long.asFillTrackDestroyed(): FillTrackDestroyedV = FillTrackDestroyedV(this)
    fun Long.asFsAdoptExpired(): FsAdoptExpiredV = FsAdoptExpiredV(this)
    fun Long.asFsAdoptInstall(): FsAdoptInstallV = FsAdoptInstallV(this)
    fun Long.asFsAdoptNotReady(): FsAdoptNotReadyV = FsAdoptNotReadyV(this)
    fun Long.asFsAdoptTypeMismatch(): FsAdoptTypeMismatchV = FsAdoptTypeMismatchV(this)
    fun Long.asFsClicked(): FsClickedV = FsClickedV(this)
    fun Long.asFsDestroyPost(): FsDestroyPostV = FsDestroyPostV(this)
    fun Long.asFsDestroyPre(): FsDestroyPreV = FsDestroyPreV(this)
    fun Long.asFsDiscardCached(): FsDiscardCachedV = FsDiscardCachedV(this)
    fun Long.asFsDisplayed(): FsDisplayedV = FsDisplayedV(this)
    fun Long.asFsDrainQueued(): FsDrainQueuedV = FsDrainQueuedV(this)
    fun Long.asFsEndShow(): FsEndShowV = FsEndShowV(this)
    fun Long.asFsFreshLoad(): FsFreshLoadV = FsFreshLoadV(this)
    fun Long.asFsHidden(): FsHiddenV = FsHiddenV(this)
    fun Long.asFsLoadExpiredOnArrival(): FsLoadExpiredOnArrivalV = FsLoadExpiredOnArrivalV(this)
    fun Long.asFsLoadFailed(): FsLoadFailedV = FsLoadFailedV(this)
    fun Long.asFsLoadInstall(): FsLoadInstallV = FsLoadInstallV(this)
    fun Long.asFsLoadQueued(): FsLoadQueuedV = FsLoadQueuedV(this)
    fun Long.asFsLoadRejectedInflight(): FsLoadRejectedInflightV = FsLoadRejectedInflightV(this)
    fun Long.asFsLoadServedCached(): FsLoadServedCachedV = FsLoadServedCachedV(this)
    fun Long.asFsLoadedExpired(): FsLoadedExpiredV = FsLoadedExpiredV(this)
    fun Long.asFsRejectOverCap(): FsRejectOverCapV = FsRejectOverCapV(this)
    fun Long.asFsReleaseLoaded(): FsReleaseLoadedV = FsReleaseLoadedV(this)
    fun Long.asFsRevenuePaid(): FsRevenuePaidV = FsRevenuePaidV(this)
    fun Long.asFsRevokeDuringShow(): FsRevokeDuringShowV = FsRevokeDuringShowV(this)
    fun Long.asFsShowAlreadyShowing(): FsShowAlreadyShowingV = FsShowAlreadyShowingV(this)
    fun Long.asFsShowError(): FsShowErrorV = FsShowErrorV(this)
    fun Long.asFsShowExpired(): FsShowExpiredV = FsShowExpiredV(this)
    fun Long.asFsShowNotReady(): FsShowNotReadyV = FsShowNotReadyV(this)

    fun Long.asFsShowStart(): FsShowStartV = FsShowStartV(this)

    fun Long.asFsShowThrewEffects(): FsShowThrewEffectsV = FsShowThrewEffectsV(this)

    fun Long.asFsShowTimedOut(): FsShowTimedOutV = FsShowTimedOutV(this)

    fun Long.asHttpGiveUp(): HttpGiveUpV = HttpGiveUpV(this)

    fun Long.asHttpRetry(): HttpRetryV = HttpRetryV(this)

    fun Long.asInitCancelRung(): InitCancelRungV = InitCancelRungV(this)

    fun Long.asInitConcluded(): InitConcludedV = InitConcludedV(this)

    fun Long.asInitQuarantine(): InitQuarantineV = InitQuarantineV(this)

    fun Long.asInitStartRung(): InitStartRungV = InitStartRungV(this)

    fun Long.asLifecycleWatch(): LifecycleWatchV = LifecycleWatchV(this)

    fun Long.asMetricsGate(): MetricsGateV = MetricsGateV(this)

    fun Long.asMetricsPost(): MetricsPostV = MetricsPostV(this)

    fun Long.asMetricsPostReady(): MetricsPostReadyV = MetricsPostReadyV(this)

    fun Long.asNatImpressionVerdict(): NatImpressionVerdictV = NatImpressionVerdictV(this)

    fun Long.asNatLoadExpiredOnArrival(): NatLoadExpiredOnArrivalV = NatLoadExpiredOnArrivalV(this)

    fun Long.asNatNotifyExpired(): NatNotifyExpiredV = NatNotifyExpiredV(this)

    fun Long.asNatReportExpiry(): NatReportExpiryV = NatReportExpiryV(this)

    fun Long.asNatTeardownAfterError(): NatTeardownAfterErrorV = NatTeardownAfterErrorV(this)

    fun Long.asOrchCancelAttempt(): OrchCancelAttemptV = OrchCancelAttemptV(this)

    fun Long.asOrchCreateMediator(): OrchCreateMediatorV = OrchCreateMediatorV(this)

    fun Long.asOrchDeliver(): OrchDeliverV = OrchDeliverV(this)

    fun Long.asOrchDestroyCandidate(): OrchDestroyCandidateV = OrchDestroyCandidateV(this)

    fun Long.asOrchFailed(): OrchFailedV = OrchFailedV(this)

    fun Long.asOrchRunArbiter(): OrchRunArbiterV = OrchRunArbiterV(this)

    fun Long.asOrchStartCloudx(): OrchStartCloudxV = OrchStartCloudxV(this)

    fun Long.asPolicyExcludedBidders(): PolicyExcludedBiddersV = PolicyExcludedBiddersV(this)

    fun Long.asPostBody(): PostBodyV = PostBodyV(this)

    fun Long.asPreloadCancel(): PreloadCancelV = PreloadCancelV(this)

    fun Long.asPreloadStart(): PreloadStartV = PreloadStartV(this)

    fun Long.asPrivacyResolved(): PrivacyResolvedV = PrivacyResolvedV(this)

    fun Long.asReportExpiry(): ReportExpiryV = ReportExpiryV(this)

    fun Long.asStartTimer(): StartTimerV = StartTimerV(this)

    fun Long.asWaterfallCommit(): WaterfallCommitV = WaterfallCommitV(this)

    fun Long.asWaterfallPermit(): WaterfallPermitV = WaterfallPermitV(this)

    fun Long.asWireProbeTokEchoed(): WireProbeTokEchoedV = WireProbeTokEchoedV(this)

    /** Table start of the value behind [p]. */
    protected abstract fun at(p: Long): Int

    /**
     * Command slot 5 of an OrchCancelAttemptV holds a list whose entries go to tokText, not str.
     * Each entry is therefore resolved through CoreTokens by ref instead of being decoded from the
     * tail.
     */
    fun OrchCancelAttemptV.attemptPayloads(i: Int): String = tokText(element(p, cs(p, 5), i))

    /**
     * The AttemptWV forms read the same way from headerless slot 4. The plain, Held and Ref
     * accessors differ only in what they do with the element: resolve its text, take a tracked
     * CoreToken, or hand back the raw Long.
     */
    fun AttemptWV.attemptPayloads(i: Int): String = tokText(element(p, ss(p, 4), i))

    /**
     * heldTok turns a null from CoreTokens.hold into CoreToken.EMPTY, so callers receive a
     * non-null token even for an entry the core no longer holds.
     */
    fun OrchCancelAttemptV.attemptPayloadsHeld(i: Int): CoreToken = heldTok(element(p, cs(p, 5), i))

    fun AttemptWV.attemptPayloadsHeld(i: Int): CoreToken = heldTok(element(p, ss(p, 4), i))

    /**
     * The Ref form does no CoreTokens lookup and returns the entry as stored, for callers that
     * only pass the ref on.
     */
    fun OrchCancelAttemptV.attemptPayloadsRef(i: Int): Long = element(p, cs(p, 5), i)

    fun AttemptWV.attemptPayloadsRef(i: Int): Long = element(p, ss(p, 4), i)

    /**
     * Non-optional payload slots go to heldTok as they stand, with no boxed step: ArbBidWV slot 1
     * and AuBidViewV slot 2 hold the core ref directly.
     */
    fun ArbBidWV.auctionPayloadHeld(): CoreToken = heldTok(ss(p, 1))

    fun AuBidViewV.auctionPayloadHeld(): CoreToken = heldTok(ss(p, 2))

    /**
     * Slot 9 is optional. A non-zero value is a tail reference to a one-slot box, and boxed reads
     * that box's slot 0 to get the ref; zero means no payload and reaches heldTok as 0.
     */
    fun WinnerWV.auctionPayloadHeld(): CoreToken {
        val slot = ss(p, 9)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * A command-record read: cs(p, 4) sits at table start + 40, after the 8-byte header.
     */
    fun OrchDeliverV.auctionPayloadHeld(): CoreToken = heldTok(cs(p, 4))

    /**
     * bidPayloadHeld reads slot 2, 0, 8 or 4 depending on the view, because each view's table has
     * its own layout. Among these forms, only WinnerWV wraps the value in an optional box.
     */
    fun ArbBidWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 2))

    fun AuBidViewV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 0))

    fun BidWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 8))

    fun CandidateWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 4))

    /**
     * Slot 10 uses the same optional box as WinnerWV.auctionPayloadHeld at slot 9.
     */
    fun WinnerWV.bidPayloadHeld(): CoreToken {
        val slot = ss(p, 10)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Entry i of the bid list at command slot 10 is itself a tail reference to a nested table.
     * element fetches that reference, child rebases it into a handle that keeps p's upper half,
     * and AuBidViewV reads the result with ss. The list count is the upper 32 bits of cs(p, 10).
     */
    fun WaterfallCommitV.bids(i: Int): AuBidViewV = AuBidViewV(child(p, element(p, cs(p, 10), i)))

    /**
     * Same two-step list walk as WaterfallCommitV.bids, over command slot 4, yielding ArbBidWV
     * views.
     */
    fun OrchRunArbiterV.bids(i: Int): ArbBidWV = ArbBidWV(child(p, element(p, cs(p, 4), i)))

    /**
     * bodySlice and bodyText read the same reference. The slice is a zero-copy ByteBuffer sharing
     * buf's content, while bodyText copies through bytes and decodes UTF-8. PostBodyV and
     * MetricsPostV keep the body in command slot 2; HttpRetryV, HttpGiveUpV and MetricsPostReadyV
     * keep it in slot 3.
     */
    fun PostBodyV.bodySlice(): ByteBuffer = slice(cs(p, 2))

    fun HttpRetryV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun HttpGiveUpV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun MetricsPostReadyV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun MetricsPostV.bodySlice(): ByteBuffer = slice(cs(p, 2))

    /**
     * decodeToString substitutes the replacement character for malformed UTF-8 instead of
     * throwing, so a garbled body still yields a String.
     */
    fun PostBodyV.bodyText(): String = str(cs(p, 2))

    fun HttpRetryV.bodyText(): String = str(cs(p, 3))

    fun HttpGiveUpV.bodyText(): String = str(cs(p, 3))

    fun MetricsPostReadyV.bodyText(): String = str(cs(p, 3))

    fun MetricsPostV.bodyText(): String = str(cs(p, 2))

    /** Dereferences a boxed optional: the first slot of the nested table at [slot]. */
    protected fun boxed(p: Long, slot: Long): Long = ss(child(p, slot), 0)

    /**
     * Copies the len bytes a tail reference names. Example: with slot = (5L shl 32) or 0x10 and
     * tailAt = 200, len is 5 and the start is 216, so bytes 216..220 are copied. A zero slot gives
     * len 0 and an empty array, provided tailAt itself lies within buf.limit().
     */
    protected fun bytes(slot: Long): ByteArray {
        // slot = (len << 32) | rel
        val len = (slot ushr 32 and 0x7fffffffL).toInt()
        // Masking with 0x7fffffff drops bit 63, so an open-code reference with its top bit set
        // still yields a plain length. range then rejects any span that would run past buf.limit()
        // before a single byte is read.
        val o = range(tailAt + (slot and 0xffffffffL), len.toLong())
        // Absolute get(index) copies byte by byte and leaves buf's position and limit unchanged.
        return ByteArray(len) { buf.get(o + it) }
    }

    /**
     * Entry i of the list at slot 7 of NativeAdWV is a nested table reference; child rebases it
     * and EndCardWV wraps the result.
     */
    fun NativeAdWV.cards(i: Int): EndCardWV = EndCardWV(child(p, element(p, ss(p, 7), i)))

    /** Keeps the upper half of [p] and points its lower half at [slot] in the tail, or at 0 when absent. */
    protected fun child(p: Long, slot: Long): Long {
        at(p)
        // Keeps p's upper 32 bits and replaces the lower half with tailAt plus the reference's
        // offset. Example: p = 0x0000_0007_0000_0040, tailAt = 1000 and slot = (3L shl 32) or 16
        // give 0x0000_0007_0000_03F8, since 1000 + 16 = 1016 = 0x3F8; the count 3 in slot is
        // dropped. A zero slot gives 0x0000_0007_0000_0000.
        return p and 0xffffffffL.inv() or (if (slot != 0L) tailAt + (slot and 0xffffffffL) else 0L)
    }

    /** Field [k] when the table has that many fields, else 0. */
    protected fun co(p: Long, k: Int): Long =
        if (k < (buf.getShort(at(p) + 2).toInt() and 0xffff)) cs(p, k) else 0L

    /**
     * The five configPayloadHeld forms differ in where the optional slot lives. InitStartRungV
     * uses command slot 4 through cs. InitRungWV, QuarantineWV and SdkConfigWV use headerless
     * slots 3, 3 and 9 through ss. InitConcludedV uses count-guarded command slot 8 through co.
     */
    fun InitStartRungV.configPayloadHeld(): CoreToken {
        val slot = cs(p, 4)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun InitRungWV.configPayloadHeld(): CoreToken {
        val slot = ss(p, 3)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun QuarantineWV.configPayloadHeld(): CoreToken {
        val slot = ss(p, 3)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * co reads slot 8 only when the header's field count exceeds 8. Example: a record whose count
     * is 8 yields 0 here, which skips boxed and gives heldTok 0, the same result as a longer
     * record with the field unset.
     */
    fun InitConcludedV.configPayloadHeld(): CoreToken {
        val slot = co(p, 8)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun SdkConfigWV.configPayloadHeld(): CoreToken {
        val slot = ss(p, 9)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Command slots start 8 bytes into the record, past the kind and field count. Example: k = 4
     * reads the long at table start + 8 + 32 = +40, after range checks that 8 bytes fit within
     * buf.limit(). Unlike ss, there is no shortcut for a table start of 0, and unlike co, the
     * header's field count is not consulted.
     */
    protected fun cs(p: Long, k: Int): Long = buf.getLong(range(at(p) + 8L + k * 8L, 8L))

    /** Element [i] of the list at [slot]; the list length sits in the upper half of [slot]. */
    protected fun element(p: Long, slot: Long, i: Int): Long {
        at(p)
        // With FLAT_CHECKS on, the index must lie in 0 until the count held in the slot's upper
        // half. Example: slot = (3L shl 32) or 0x20 admits i = 0, 1 and 2, and throws for 3 or -1.
        // An absent list (slot 0) has count 0 and rejects every index. With FLAT_CHECKS off, only
        // range's bound on the buffer applies.
        if (FLAT_CHECKS && (i < 0 || i >= (slot ushr 32))) {
            throw FlatFormatException("list index $i")
        }
        // List entries are consecutive 8-byte values starting at the tail offset. child points a
        // handle at that start, and ss reads entry i at 8 * i from there. Example: i = 2 reads at
        // list start + 16.
        return ss(child(p, slot), i)
    }

    protected fun <E> enum_(values: Array<E>, slot: Long): E {
        // With FLAT_CHECKS on, a code outside 0 until values.size throws FlatFormatException
        // naming the code. With it off, the value goes straight to array indexing. An absent
        // optional enum arrives here as 0 and so reads as values[0].
        if (FLAT_CHECKS && (slot < 0L || slot >= values.size)) {
            throw FlatFormatException("enum $slot")
        }
        return values[slot.toInt()]
    }

    /**
     * Entry i of the extras list at command slot 5 is a nested table wrapped as KvWV; BidRequestWV
     * below reads its list from headerless slot 3 instead.
     */
    fun NatImpressionVerdictV.extras(i: Int): KvWV = KvWV(child(p, element(p, cs(p, 5), i)))

    fun BidRequestWV.extras(i: Int): KvWV = KvWV(child(p, element(p, ss(p, 3), i)))

    /**
     * ProbeWV accessors read bytes, scalar lists, text lists, open-code lists, table lists,
     * optional lists and tokens through the same helpers used elsewhere in the class. fBytesSlice
     * and fBytesText share slot 8, just as the body slice and text readers share theirs.
     */
    fun ProbeWV.fBytesSlice(): ByteBuffer = slice(ss(p, 8))

    fun ProbeWV.fBytesText(): String = str(ss(p, 8))

    /**
     * Entries of this list are scalars stored in the 8-byte entry itself, so toInt keeps the low
     * 32 bits and nothing is dereferenced.
     */
    fun ProbeWV.fList(i: Int): Int = element(p, ss(p, 17), i).toInt()

    /**
     * Each entry is an open code. It is either a small index into ProbeKindCodes.known or, with
     * bit 63 set, a tail reference to text outside that list.
     */
    fun ProbeWV.fListOpen(i: Int): String = open(ProbeKindCodes.known, element(p, ss(p, 20), i))

    fun ProbeWV.fListStr(i: Int): String = str(element(p, ss(p, 18), i))

    /**
     * Entries are table references, so each one needs child before ClockV can read it. In
     * fListStr, by contrast, the entry is decoded directly.
     */
    fun ProbeWV.fListStruct(i: Int): ClockV = ClockV(child(p, element(p, ss(p, 19), i)))

    fun ProbeWV.fOptList(i: Int): String = str(element(p, ss(p, 21), i))

    /**
     * Returns entry i raw, with no decoding.
     */
    fun ProbeWV.fOptListNone(i: Int): Long = element(p, ss(p, 22), i)

    /**
     * Optional token: slot 24 holds a box reference whose slot 0 is the core ref. The non-optional
     * fTokHeld below passes slot 23 straight through.
     */
    fun ProbeWV.fOptTokHeld(): CoreToken {
        val slot = ss(p, 24)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun ProbeWV.fTokHeld(): CoreToken = heldTok(ss(p, 23))

    /**
     * Failure entries are nested tables under headerless slot 4 of AuctionResultWV; their count is
     * the upper half of ss(p, 4).
     */
    fun AuctionResultWV.failures(i: Int): AuFailureV = AuFailureV(child(p, element(p, ss(p, 4), i)))

    /**
     * All access to this buffer is by absolute index (getLong, getShort, get) or through
     * duplicate, so buf's position, limit and mark stay as they were. Multi-byte values follow
     * buf's byte order.
     */
    abstract val buf: ByteBuffer


    // ========== Typed field accessors ==========

    fun MetricGatesWV.gates(i: Int): MetricGateWV = MetricGateWV(child(p, element(p, cs(p, 3), i)))

    /**
     * A Boolean slot reads true for any non-zero value, not just 1.
     */
    val AcceptResultWV.accepted: Boolean get() = cs(p, 1) != 0L

    /**
     * toInt keeps only the low 32 bits of the 8-byte slot.
     */
    val AdapterHealthWV.activeLoads: Int get() = ss(p, 6).toInt()

    val AdOpportunityWV.adOpportunityId: Int get() = ss(p, 2).toInt()

    val TrackingUrlsWV.adRevenue: String get() = str(ss(p, 11))

    /**
     * The slot holds an index into adTypeValues, which enum_ checks.
     */
    val AuctionRequestWV.adType: AdType get() = enum_(adTypeValues, ss(p, 2))

    /** Optional field: a zero slot means absent, which reads as false. */
    val AdUnitConfigWV.adTypeUnknown: Boolean get() { val slot = ss(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    /**
     * Optional token text from command slot 3. Zero means absent and reaches tokText as 0, so
     * absence and an unresolvable ref both come back as text that tokText decides. Testing the
     * slot itself, as the getHas accessors do, is the way to tell absence apart.
     */
    val LoadAttemptWV.adUnitDataJson: String get() { val slot = cs(p, 3); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    /**
     * The Ref form returns the unboxed core ref, or 0 when the field is absent, for callers that
     * pass the ref on instead of reading its text.
     */
    val LoadAttemptWV.adUnitDataJsonRef: Long get() { val slot = cs(p, 3); return if (slot != 0L) boxed(p, slot) else 0L }

    val AdUnitConfigWV.adUnitEnabled: Boolean get() = ss(p, 1) != 0L

    val AdUnitKeyWV.adUnitId: String get() = str(ss(p, 0))

    val CachedBidWV.adUnitId: String get() = str(ss(p, 5))

    val AdUnitAuctionWV.adUnitId: String get() = str(ss(p, 1))

    /**
     * Read with co, so a record listing 9 or fewer fields reads slot 9 as 0, which str turns into
     * an empty string.
     */
    val LoadAttemptWV.adUnitName: String get() = str(co(p, 9))

    val AdUnitAuctionWV.adUnitName: String get() = str(ss(p, 4))

    val AdUnitAuctionWV.adUnitType: String get() = str(ss(p, 3))

    /**
     * Optional Int: an absent field reads 0, the same as a stored 0; only the raw slot
     * distinguishes the two.
     */
    val AppInfoWV.adapterApiVersion: Int get() { val slot = ss(p, 19); return (if (slot != 0L) boxed(p, slot) else 0L).toInt() }

    /** Element count of a list slot is held in its upper 32 bits. */
    val BidWV.adapterExtrasSize: Int get() = (ss(p, 23) ushr 32).toInt()

    val BidWV.adaptercode: String get() = str(ss(p, 9))

    /**
     * admStart and admLen are plain integers stored in slots 3 and 4, not a tail reference, so
     * nothing here checks them against buf.
     */
    val BidWV.admLen: Int get() = ss(p, 4).toInt()

    val BidWV.admSource: AdmSource get() = enum_(admSourceValues, ss(p, 13))

    val BidWV.admStart: Int get() = ss(p, 3).toInt()

    /**
     * admText is a separate tail reference at slot 14, decoded with str.
     */
    val BidWV.admText: String get() = str(ss(p, 14))

    val BidWV.adomainSize: Int get() = (ss(p, 21) ushr 32).toInt()

    /**
     * Raw 64-bit value, returned without conversion.
     */
    val CacheAgeWV.ageMs: Long get() = ss(p, 0)

    /**
     * All three decision views keep allow at command slot 2, read through cs.
     */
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

    /**
     * Optional Long: a zero slot reads 0; otherwise the box's first slot is returned whole, with
     * no truncation.
     */
    val RuntimeInfoWV.appUptimeMs: Long get() { val slot = ss(p, 4); return if (slot != 0L) boxed(p, slot) else 0L }

    val RuntimeInfoWV.appUptimeWallMs: Long get() { val slot = ss(p, 5); return if (slot != 0L) boxed(p, slot) else 0L }

    val AppInfoWV.appVersion: String get() = str(ss(p, 1))

    /**
     * CachedBidWV keeps its optional arbiter payloads in headerless slots 11 and 12, while
     * AuctionResultWV uses command slot 5. Each text read unboxes first and then resolves the ref
     * through tokText.
     */
    val CachedBidWV.arbiterAuctionPayload: String get() { val slot = ss(p, 11); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val AuctionResultWV.arbiterAuctionPayload: String get() { val slot = cs(p, 5); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val CachedBidWV.arbiterAuctionPayloadRef: Long get() { val slot = ss(p, 11); return if (slot != 0L) boxed(p, slot) else 0L }

    val AuctionResultWV.arbiterAuctionPayloadRef: Long get() { val slot = cs(p, 5); return if (slot != 0L) boxed(p, slot) else 0L }

    val BidWV.arbiterBidPayload: String get() { val slot = ss(p, 22); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val CachedBidWV.arbiterBidPayload: String get() { val slot = ss(p, 12); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    /**
     * The Ref forms return the unboxed core ref, or 0 when the field is absent.
     */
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
     * The double is stored as its IEEE-754 bit pattern; Double.fromBits restores it, and an
     * all-zero slot reads as 0.0.
     */
    val AttemptStatsWV.attemptLoadPriceSum: Double get() = Double.fromBits(ss(p, 2))

    /**
     * Counts come from the upper 32 bits. AttemptReportWV holds its list in command slot 5 and
     * AttemptSummaryWV in headerless slot 4.
     */
    val AttemptReportWV.attemptPayloadsSize: Int get() = (cs(p, 5) ushr 32).toInt()

    val AttemptSummaryWV.attemptPayloadsSize: Int get() = (ss(p, 4) ushr 32).toInt()

    /**
     * Each auctionId accessor decodes a text reference. Most command views keep it at cs slot 1,
     * while LoadAttemptWV uses slot 5 and AttemptPlanWV uses slot 2. AuctionRequestWV and
     * AdUnitAuctionWV read headerless slots 1 and 0.
     */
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
     * WinnerPayloadsWV and ShowPayloadsWV hold non-optional token refs that are read directly.
     * CachedBidWV wraps its auctionPayload in an optional box.
     */
    val WinnerPayloadsWV.auctionPayload: String get() = tokText(ss(p, 1))

    val ShowPayloadsWV.auctionPayload: String get() = tokText(ss(p, 2))

    val CachedBidWV.auctionPayload: String get() { val slot = ss(p, 9); return tokText(if (slot != 0L) boxed(p, slot) else 0L) }

    val AuctionResultWV.auctionPayload: String get() = tokText(cs(p, 4))

    /**
     * Ref accessors return the stored core ref as is, for forwarding without a CoreTokens lookup.
     */
    val WinnerPayloadsWV.auctionPayloadRef: Long get() = ss(p, 1)

    val ShowPayloadsWV.auctionPayloadRef: Long get() = ss(p, 2)

    val CachedBidWV.auctionPayloadRef: Long get() { val slot = ss(p, 9); return if (slot != 0L) boxed(p, slot) else 0L }

    val AuctionResultWV.auctionPayloadRef: Long get() = cs(p, 4)

    val AdapterHealthWV.autoDisabled: Boolean get() = ss(p, 5) != 0L

    val FlagsWV.b: Boolean get() = ss(p, 5) != 0L

    val AppStateWV.backgrounded: Boolean get() = ss(p, 0) != 0L

    val RetryPolicyWV.baseDelayMs: Long get() = cs(p, 2)

    val AuctionRequestWV.bidDeadlineBinding: Boolean get() = ss(p, 6) != 0L

    val CachedBidWV.bidId: String get() = str(ss(p, 0))

    val BidNoticeWV.bidId: String get() = str(cs(p, 4))

    /**
     * Each Bid* command view here keeps bidIndex at command slot 2, right after its auctionId at
     * slot 1. BidSlotWV instead keeps it at headerless slot 0.
     */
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
     * List counts are taken from the upper 32 bits, so an empty list and an absent list (slot 0)
     * both read 0.
     */
    val ArbitrationWV.bidsSize: Int get() = (cs(p, 4) ushr 32).toInt()

    val AuctionResultWV.bidsSize: Int get() = (cs(p, 10) ushr 32).toInt()

    /**
     * Unlike bodySlice, these body accessors copy into a fresh ByteArray through bytes, so the
     * result does not share storage with buf.
     */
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
     * Stored as IEEE-754 bits, like the other Double fields.
     */
    val CreativeSettingsWV.closeDelayS: Double get() = Double.fromBits(ss(p, 0))

    val ShowOptionsWV.closeMetric: Boolean get() = cs(p, 5) != 0L

    val ShowCommandWV.closeMetric: Boolean get() = cs(p, 4) != 0L

    val CloseOptionsWV.closeMetric: Boolean get() = cs(p, 1) != 0L

    /**
     * From here on, accessors take a raw handle instead of a view receiver, so nothing in the
     * signature ties p to a record layout. The caller must pass a handle of the layout the
     * accessor expects, or the slot read will belong to some other field.
     */
    fun getCloseMetric_s0J0mgw(p: Long): Boolean = cs(p, 2) != 0L

    fun getCloudxRendered_K5TLwKw(p: Long): Boolean = ss(p, 10) != 0L

    fun getCode_dMDpNXQ(p: Long): Int = ss(p, 0).toInt()

    fun getCommitRate_xzCZlkk(p: Long): Double = Double.fromBits(cs(p, 5))

    fun getCommitRateFloorPct_Eeyvq6A(p: Long): Int = ss(p, 2).toInt()

    fun getCommitted_ataZqlY(p: Long): Int = ss(p, 3).toInt()

    fun getConfigId_4_LOWUE(p: Long): Int = cs(p, 2).toInt()

    fun getConfigId_OmXHGjA(p: Long): Int = ss(p, 0).toInt()

    /**
     * Optional token text at command slot 4; an absent field goes to tokText as 0. _OmXHGjA and
     * _dMDpNXQ read the same shape from headerless slot 3, and _ta8m8WA reads it from slot 9.
     */
    fun getConfigPayload_4_LOWUE(p: Long): String {
        val slot = cs(p, 4)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getConfigPayload_OmXHGjA(p: Long): String {
        val slot = ss(p, 3)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getConfigPayload_dMDpNXQ(p: Long): String {
        val slot = ss(p, 3)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * co guards slot 8 with the header's field count, so a record whose count is 8 or less reads
     * the payload as absent.
     */
    fun getConfigPayload_fL1kzZI(p: Long): String {
        val slot = co(p, 8)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getConfigPayload_ta8m8WA(p: Long): String {
        val slot = ss(p, 9)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Ref twins of the getConfigPayload readers: same slots and same unboxing, returning the core
     * ref itself or 0.
     */
    fun getConfigPayloadRef_4_LOWUE(p: Long): Long {
        val slot = cs(p, 4)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getConfigPayloadRef_OmXHGjA(p: Long): Long {
        val slot = ss(p, 3)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getConfigPayloadRef_dMDpNXQ(p: Long): Long {
        val slot = ss(p, 3)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getConfigPayloadRef_fL1kzZI(p: Long): Long {
        val slot = co(p, 8)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getConfigPayloadRef_ta8m8WA(p: Long): Long {
        val slot = ss(p, 9)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getCount_gIyfOD0(p: Long): Int = ss(p, 1).toInt()

    fun getCpm_3GL_YII(p: Long): Double = Double.fromBits(ss(p, 1))

    fun getCreated_ataZqlY(p: Long): Int = ss(p, 2).toInt()

    fun getCreatedAtMs_7DpnzsE(p: Long): Long = ss(p, 4)

    fun getCreativeId_K5TLwKw(p: Long): String = str(ss(p, 18))

    fun getCrtype_K5TLwKw(p: Long): String = str(ss(p, 15))

    fun getCtaText_AZom1Lk(p: Long): String = str(ss(p, 2))

    fun getCtaText_ujKAlso(p: Long): String = str(ss(p, 4))

    /**
     * Slot 0 is a direct table reference, not an optional box, so child alone gives the
     * AuctionCtxV handle. A zero slot gives a handle whose lower half is 0.
     */
    fun getCtx_VcarrKY(p: Long): AuctionCtxV = AuctionCtxV(child(p, ss(p, 0)))

    fun getCustomData_ta8m8WA(p: Long): String = str(ss(p, 6))

    fun getD_exk0OF8(p: Long): Double = Double.fromBits(ss(p, 4))

    fun getDealId_K5TLwKw(p: Long): String = str(ss(p, 17))

    /**
     * A direct table reference at headerless slot 6, wrapped as EndCardWV without unboxing.
     */
    fun getDec_92nXDyg(p: Long): EndCardWV = EndCardWV(child(p, ss(p, 6)))

    fun getDelayMs_1uc51Sk(p: Long): Long = cs(p, 2)

    fun getDelayMs_5h0QFOQ(p: Long): Long = cs(p, 2)

    fun getDeliverHidden_KMT1uCE(p: Long): Boolean = cs(p, 1) != 0L

    fun getDeliverHidden_s0J0mgw(p: Long): Boolean = cs(p, 3) != 0L

    fun getDeposited_Ej1482Q(p: Long): Boolean = cs(p, 1) != 0L

    fun getDeviceCarrier_QWrsMCM(p: Long): String = str(ss(p, 16))

    /**
     * Optional Int from headerless slot 1: boxed reads the box's slot 0, and toInt keeps its low
     * 32 bits.
     */
    fun getDeviceConnectionType_LDdFLMQ(p: Long): Int {
        val slot = ss(p, 1)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getDeviceLanguage_QWrsMCM(p: Long): String = str(ss(p, 11))

    fun getDeviceMake_QWrsMCM(p: Long): String = str(ss(p, 8))

    fun getDeviceModel_QWrsMCM(p: Long): String = str(ss(p, 9))

    fun getDeviceOs_QWrsMCM(p: Long): String = str(ss(p, 6))

    fun getDevicePpi_QWrsMCM(p: Long): Int {
        val slot = ss(p, 14)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    /**
     * Screen height and width use neighbouring slots 13 and 12. Both are optional boxes read the
     * same way as devicePpi at slot 14.
     */
    fun getDeviceScreenH_QWrsMCM(p: Long): Int {
        val slot = ss(p, 13)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getDeviceScreenW_QWrsMCM(p: Long): Int {
        val slot = ss(p, 12)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getDeviceType_QWrsMCM(p: Long): String = str(ss(p, 10))

    fun getDeviceUa_LDdFLMQ(p: Long): String = str(ss(p, 0))

    fun getDnsFiltered_LDdFLMQ(p: Long): Boolean = ss(p, 6) != 0L

    /**
     * Optional Boolean: an absent field and a boxed 0 both read false. getHasDoNotSell_W8LJ4n8
     * tests command slot 3 itself to separate the two.
     */
    fun getDoNotSell_W8LJ4n8(p: Long): Boolean {
        val slot = cs(p, 3)
        return (if (slot == 0L) 0L else boxed(p, slot)) != 0L
    }

    /**
     * enum_ over privacySourceValues at command slot 4, the slot after the optional value.
     */
    fun getDoNotSellSource_W8LJ4n8(p: Long): PrivacySource = enum_(privacySourceValues, cs(p, 4))

    fun getDurationMs_Fafg42U(p: Long): Long = cs(p, 3)

    /**
     * Read through co, so slot 2 counts as absent when the header lists 2 or fewer fields;
     * getHasDurationMs__RlOq0I applies the same guard.
     */
    fun getDurationMs__RlOq0I(p: Long): Long {
        val slot = co(p, 2)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getElapsedMs_PbVrkQQ(p: Long): Long = ss(p, 1)

    fun getEndpointUrl_HvaGiwU(p: Long): String = str(ss(p, 0))

    /**
     * Error views wrap a direct child reference. The _iKuElQw, _ydYFNj0, _qutLyeg, _seO3O7w and
     * _YKFcfzU variants use co, so an error field beyond the record's field count yields a handle
     * whose lower half is 0.
     */
    fun getError_A_PduxE(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 1)))

    fun getError_A3tpxSM(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 2)))

    fun getError_L3NiPIA(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 2)))

    fun getError_YKFcfzU(p: Long): AuErrV = AuErrV(child(p, co(p, 4)))

    /**
     * Unlike the view-returning getError forms, _fiVk_nU and _kli0hSs return the error as decoded
     * text.
     */
    fun getError_fiVk_nU(p: Long): String = str(ss(p, 10))

    fun getError_iKuElQw(p: Long): ErrorInfoV = ErrorInfoV(child(p, co(p, 3)))

    fun getError_kli0hSs(p: Long): String = str(cs(p, 2))

    fun getError_qutLyeg(p: Long): AuErrV = AuErrV(child(p, co(p, 3)))

    fun getError_seO3O7w(p: Long): AuErrV = AuErrV(child(p, co(p, 4)))

    fun getError_ydYFNj0(p: Long): ErrorInfoV = ErrorInfoV(child(p, co(p, 3)))

    fun getErrorCode_E_bzBkg(p: Long): Int = cs(p, 2).toInt()

    /**
     * Optional Int in count-guarded slot 3: a short record, an unset slot and a boxed 0 all read
     * 0.
     */
    fun getErrorCode_LBDsHLw(p: Long): Int {
        val slot = co(p, 3)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getErrorCode_R_Lp6Vs(p: Long): Int = ss(p, 3).toInt()

    fun getEventJson_HvaGiwU(p: Long): String = str(ss(p, 1))

    /**
     * Optional Long at headerless slot 6; an absent field reads 0.
     */
    fun getExpSeconds_K5TLwKw(p: Long): Long {
        val slot = ss(p, 6)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getExpiredUnused_ataZqlY(p: Long): Int = ss(p, 4).toInt()

    // List sizes live in the upper 32 bits of the slot.
    fun getExtrasSize_cEW9pDI(p: Long): Int = (ss(p, 3) ushr 32).toInt()

    fun getExtrasSize_qMoB6kc(p: Long): Int = (cs(p, 5) ushr 32).toInt()

    fun getFBool_TeVfww0(p: Long): Boolean = ss(p, 0) != 0L

    fun getFBytes_TeVfww0(p: Long): ByteArray = bytes(ss(p, 8))

    /**
     * A closed enum at slot 9: with FLAT_CHECKS on, a code outside adTypeValues is rejected by
     * enum_. The open codes at slots 10 and 11 can fall back to tail text instead.
     */
    fun getFClosed_TeVfww0(p: Long): AdType = enum_(adTypeValues, ss(p, 9))

    fun getFF64_TeVfww0(p: Long): Double = Double.fromBits(ss(p, 6))

    fun getFI32_TeVfww0(p: Long): Int = ss(p, 4).toInt()

    fun getFI64_TeVfww0(p: Long): Long = ss(p, 5)

    fun getFListOpenSize_TeVfww0(p: Long): Int = (ss(p, 20) ushr 32).toInt()

    fun getFListSize_TeVfww0(p: Long): Int = (ss(p, 17) ushr 32).toInt()

    fun getFListStrSize_TeVfww0(p: Long): Int = (ss(p, 18) ushr 32).toInt()

    fun getFListStructSize_TeVfww0(p: Long): Int = (ss(p, 19) ushr 32).toInt()

    /**
     * The known and unknown open codes share ProbeKindCodes.known and differ only in slot, 10
     * versus 11. Which branch of open a value takes depends on the stored value, not on the
     * accessor.
     */
    fun getFOpenKnown_TeVfww0(p: Long): String = open(ProbeKindCodes.known, ss(p, 10))

    fun getFOpenUnknown_TeVfww0(p: Long): String = open(ProbeKindCodes.known, ss(p, 11))

    /**
     * Optional enum: an absent slot becomes index 0, so it reads as adTypeValues[0].
     * getHasFOptEnum_TeVfww0 is needed to tell that apart from a stored first value.
     */
    fun getFOptEnum_TeVfww0(p: Long): AdType {
        val values = adTypeValues
        val slot = ss(p, 15)
        return enum_(values, if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getFOptListNoneSize_TeVfww0(p: Long): Int = (ss(p, 22) ushr 32).toInt()

    fun getFOptListSize_TeVfww0(p: Long): Int = (ss(p, 21) ushr 32).toInt()

    fun getFOptNone_TeVfww0(p: Long): Long {
        val slot = ss(p, 14)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    /**
     * slot 13 is decoded directly with str; an absent value reads as an empty string, because a
     * zero slot has length 0.
     */
    fun getFOptSome_TeVfww0(p: Long): String = str(ss(p, 13))

    /**
     * The optional struct is a direct table reference rather than a box, so child is applied to
     * slot 16 itself; absence shows up as a handle whose lower half is 0.
     */
    fun getFOptStruct_xr9yAPM(p: Long): ClockV = ClockV(child(p, ss(p, 16)))

    fun getFOptTok_TeVfww0(p: Long): String {
        val slot = ss(p, 24)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getFOptTokRef_TeVfww0(p: Long): Long {
        val slot = ss(p, 24)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getFStr_TeVfww0(p: Long): String = str(ss(p, 7))

    fun getFStruct_s5dU4pQ(p: Long): LatchV = LatchV(child(p, ss(p, 12)))

    /**
     * Slot 23 goes to CoreTokens as is, and the Ref form below returns it untouched.
     */
    fun getFTok_TeVfww0(p: Long): String = tokText(ss(p, 23))

    fun getFTokRef_TeVfww0(p: Long): Long = ss(p, 23)

    fun getFU16_TeVfww0(p: Long): Int = ss(p, 2).toInt()

    /**
     * The u8, u16 and u32 probe fields are widened to Int by toInt. A slot holding 4294967295
     * keeps only its low 32 bits and reads as -1.
     */
    fun getFU32_TeVfww0(p: Long): Int = ss(p, 3).toInt()

    fun getFU8_TeVfww0(p: Long): Int = ss(p, 1).toInt()

    fun getFailuresSize_yBBGsQA(p: Long): Int = (ss(p, 4) ushr 32).toInt()

    /**
     * Most fillId readers take command slot 1 through cs. _tOdefwU uses slot 2 and _7DpnzsE uses
     * headerless slot 0, while _AwMyvxU (count-guarded slot 1) and _xzCZlkk (slot 2) keep it in an
     * optional box.
     */
    fun getFillId__3AjOTE(p: Long): Int = cs(p, 1).toInt()

    fun getFillId__53eoyI(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_0vR6BTw(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_4OnHHVE(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_7DpnzsE(p: Long): Int = ss(p, 0).toInt()

    /**
     * A record listing at most one field, an unset slot and a boxed 0 all read fill id 0.
     */
    fun getFillId_AwMyvxU(p: Long): Int {
        val slot = co(p, 1)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getFillId_CMsTlGY(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_CeJ9D9g(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_NCkD4W4(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_cL0mBjc(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_flXQ2G0(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_kEhmL_s(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_lVK7CrU(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_rXxpCo8(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_tOdefwU(p: Long): Int = cs(p, 2).toInt()

    fun getFillId_vuMEwEM(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_vx9NzpA(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_wsYiE6s(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_xzCZlkk(p: Long): Int {
        val slot = cs(p, 2)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getFillId_yAMJ4sY(p: Long): Int = cs(p, 1).toInt()

    /**
     * Optional Double: an absent field reads Double.fromBits(0) = 0.0; otherwise the boxed bit
     * pattern is decoded.
     */
    fun getFloorUsd_fL1kzZI(p: Long): Double {
        val slot = cs(p, 4)
        return Double.fromBits(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getFormat_E_bzBkg(p: Long): String = str(cs(p, 5))

    fun getFormat_R_Lp6Vs(p: Long): String = str(ss(p, 5))

    fun getFormat_gIyfOD0(p: Long): String = str(ss(p, 0))

    fun getGamAuctionResult_fiVk_nU(p: Long): String = str(ss(p, 12))

    fun getGatesSize_KYETy2o(p: Long): Int = (cs(p, 3) ushr 32).toInt()

    fun getGeoUtcoffset_LDdFLMQ(p: Long): Int {
        val slot = ss(p, 3)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getGlobalEnabled_Eeyvq6A(p: Long): Boolean = ss(p, 0) != 0L

    fun getGlobalRate_KYETy2o(p: Long): Double = Double.fromBits(cs(p, 2))

    /**
     * The getHas accessors test the raw slot, so they stay true even when the boxed value is 0 or
     * false. This is what separates an unset optional from a stored zero.
     */
    fun getHasAdRevenue_fiVk_nU(p: Long): Boolean = ss(p, 11) != 0L

    fun getHasAdTypeUnknown_Eeyvq6A(p: Long): Boolean = ss(p, 5) != 0L

    fun getHasAdUnitDataJson_fL1kzZI(p: Long): Boolean = cs(p, 3) != 0L

    fun getHasAdUnitId_cEW9pDI(p: Long): Boolean = ss(p, 5) != 0L

    /**
     * Presence through co, so a record listing 9 or fewer fields reports false.
     */
    fun getHasAdUnitName_fL1kzZI(p: Long): Boolean = co(p, 9) != 0L

    fun getHasAdUnitName_ta8m8WA(p: Long): Boolean = ss(p, 4) != 0L

    fun getHasAdUnitType_ta8m8WA(p: Long): Boolean = ss(p, 3) != 0L

    fun getHasAdapterApiVersion_QWrsMCM(p: Long): Boolean = ss(p, 19) != 0L

    // Presence checks: each reports whether the given slot of the record at ptr is set (non-zero).
    @Suppress("FunctionName")
    fun getHasAdapterExtras_K5TLwKw(ptr: Long): Boolean = ss(ptr, 23) != 0L

    @Suppress("FunctionName")
    fun getHasAdmText_K5TLwKw(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasAdomain_K5TLwKw(ptr: Long): Boolean = ss(ptr, 21) != 0L

    @Suppress("FunctionName")
    fun getHasAndroidApiLevel_QWrsMCM(ptr: Long): Boolean = ss(ptr, 18) != 0L

    @Suppress("FunctionName")
    fun getHasAndroidWebViewVersion_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasAppBuildNumber_QWrsMCM(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasAppDistribution_QWrsMCM(ptr: Long): Boolean = ss(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasAppIconUrl_AZom1Lk(ptr: Long): Boolean = ss(ptr, 0) != 0L

    @Suppress("FunctionName")
    fun getHasAppName_AZom1Lk(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasAppUptimeMs_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasAppUptimeWallMs_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasAppVersion_QWrsMCM(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasArbiterAuctionPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 11) != 0L

    @Suppress("FunctionName")
    fun getHasArbiterAuctionPayload_kli0hSs(ptr: Long): Boolean = cs(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasArbiterBidPayload_K5TLwKw(ptr: Long): Boolean = ss(ptr, 22) != 0L

    @Suppress("FunctionName")
    fun getHasArbiterBidPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 12) != 0L

    @Suppress("FunctionName")
    fun getHasAuctionPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 9) != 0L

    @Suppress("FunctionName")
    fun getHasBidPayload_cEW9pDI(ptr: Long): Boolean = ss(ptr, 10) != 0L

    @Suppress("FunctionName")
    fun getHasBidReq_fiVk_nU(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasCause_9m3JWKo(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasClick_fiVk_nU(ptr: Long): Boolean = ss(ptr, 8) != 0L

    @Suppress("FunctionName")
    fun getHasClickThrough_AZom1Lk(ptr: Long): Boolean = ss(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasClickTracking_AZom1Lk(ptr: Long): Boolean = ss(ptr, 5) != 0L

    /**
     * The five getHasConfigPayload forms test the same slots that the getConfigPayload readers
     * with matching suffixes unbox: command slot 4, headerless slots 3, 3 and 9, and count-guarded
     * slot 8.
     */
    @Suppress("FunctionName")
    fun getHasConfigPayload_4_LOWUE(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasConfigPayload_OmXHGjA(ptr: Long): Boolean = ss(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasConfigPayload_dMDpNXQ(ptr: Long): Boolean = ss(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasConfigPayload_fL1kzZI(ptr: Long): Boolean = co(ptr, 8) != 0L

    @Suppress("FunctionName")
    fun getHasConfigPayload_ta8m8WA(ptr: Long): Boolean = ss(ptr, 9) != 0L

    @Suppress("FunctionName")
    fun getHasCreativeId_K5TLwKw(ptr: Long): Boolean = ss(ptr, 18) != 0L

    @Suppress("FunctionName")
    fun getHasCrtype_K5TLwKw(ptr: Long): Boolean = ss(ptr, 15) != 0L

    @Suppress("FunctionName")
    fun getHasCtaText_AZom1Lk(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasCtaText_ujKAlso(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasCustomData_ta8m8WA(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasDealId_K5TLwKw(ptr: Long): Boolean = ss(ptr, 17) != 0L

    @Suppress("FunctionName")
    fun getHasDec_ujKAlso(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceCarrier_QWrsMCM(ptr: Long): Boolean = ss(ptr, 16) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceConnectionType_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceLanguage_QWrsMCM(ptr: Long): Boolean = ss(ptr, 11) != 0L

    @Suppress("FunctionName")
    fun getHasDevicePpi_QWrsMCM(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceScreenH_QWrsMCM(ptr: Long): Boolean = ss(ptr, 13) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceScreenW_QWrsMCM(ptr: Long): Boolean = ss(ptr, 12) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceType_QWrsMCM(ptr: Long): Boolean = ss(ptr, 10) != 0L

    @Suppress("FunctionName")
    fun getHasDeviceUa_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 0) != 0L

    @Suppress("FunctionName")
    fun getHasDoNotSell_W8LJ4n8(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasDurationMs__RlOq0I(ptr: Long): Boolean = co(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasEndpoint_KYETy2o(ptr: Long): Boolean = cs(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasError_Fafg42U(ptr: Long): Boolean = co(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasError_QOfUY_w(ptr: Long): Boolean = co(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasError_W_qBU1U(ptr: Long): Boolean = co(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasError_fiVk_nU(ptr: Long): Boolean = ss(ptr, 10) != 0L

    @Suppress("FunctionName")
    fun getHasError_gznricA(ptr: Long): Boolean = co(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasError_kli0hSs(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasError_o9se_R8(ptr: Long): Boolean = co(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasErrorCode_LBDsHLw(ptr: Long): Boolean = co(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasExpSeconds_K5TLwKw(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasFOptEnum_TeVfww0(ptr: Long): Boolean = ss(ptr, 15) != 0L

    /**
     * For a list, presence means a non-zero slot. A list stored with count 0 but a non-zero
     * offset, such as (0L shl 32) or 0x18, therefore reports present while its size reads 0.
     */
    @Suppress("FunctionName")
    fun getHasFOptList_TeVfww0(ptr: Long): Boolean = ss(ptr, 21) != 0L

    @Suppress("FunctionName")
    fun getHasFOptListNone_TeVfww0(ptr: Long): Boolean = ss(ptr, 22) != 0L

    @Suppress("FunctionName")
    fun getHasFOptNone_TeVfww0(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasFOptSome_TeVfww0(ptr: Long): Boolean = ss(ptr, 13) != 0L

    /**
     * The struct counts as present when its reference slot 16 is non-zero; getFOptStruct reads a
     * table reference from that same slot number.
     */
    @Suppress("FunctionName")
    fun getHasFOptStruct_TeVfww0(ptr: Long): Boolean = ss(ptr, 16) != 0L

    @Suppress("FunctionName")
    fun getHasFOptTok_TeVfww0(ptr: Long): Boolean = ss(ptr, 24) != 0L

    @Suppress("FunctionName")
    fun getHasFill_ataZqlY(ptr: Long): Boolean = ss(ptr, 0) != 0L

    @Suppress("FunctionName")
    fun getHasFillId_AwMyvxU(ptr: Long): Boolean = co(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasFillId_xzCZlkk(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasFloorUsd_fL1kzZI(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasGamAuctionResult_fiVk_nU(ptr: Long): Boolean = ss(ptr, 12) != 0L

    @Suppress("FunctionName")
    fun getHasGeoUtcoffset_LDdFLMQ(ptr: Long): Boolean = ss(ptr, 3) != 0L

    /**
     * getHasHasUserConsent tests whether command slot 1 is set, while getHasUserConsent_W8LJ4n8
     * reads the boxed Boolean stored there. The doubled prefix is what marks the presence check.
     */
    @Suppress("FunctionName")
    fun getHasHasUserConsent_W8LJ4n8(ptr: Long): Boolean = cs(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasImpId_A_4bjTs(ptr: Long): Boolean = ss(ptr, 0) != 0L

    @Suppress("FunctionName")
    fun getHasImpLink_AZom1Lk(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasImpression_fiVk_nU(ptr: Long): Boolean = ss(ptr, 7) != 0L

    @Suppress("FunctionName")
    fun getHasInit_fiVk_nU(ptr: Long): Boolean = ss(ptr, 0) != 0L

    /**
     * Count-guarded: slot 6 counts as absent when the header lists 6 or fewer fields, as in
     * getInvalid_qMoB6kc.
     */
    @Suppress("FunctionName")
    fun getHasInvalid_qMoB6kc(ptr: Long): Boolean = co(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasIsVirtualDevice_QWrsMCM(ptr: Long): Boolean = ss(ptr, 17) != 0L

    @Suppress("FunctionName")
    fun getHasJson_exk0OF8(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasLastEcpm_cEW9pDI(ptr: Long): Boolean = ss(ptr, 17) != 0L

    @Suppress("FunctionName")
    fun getHasLastPrecision_cEW9pDI(ptr: Long): Boolean = ss(ptr, 18) != 0L

    @Suppress("FunctionName")
    fun getHasLastSuccessAgeMs_yBBGsQA(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasLineItemId_KGu4O4o(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasLoadSuccess_fiVk_nU(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasLoss_fiVk_nU(ptr: Long): Boolean = ss(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasMalformed_0RXC_kk(ptr: Long): Boolean = cs(ptr, 2) != 0L

    /**
     * The manual privacy flags sit in count-guarded slots 6 and 5, so records listing fewer fields
     * report them absent.
     */
    @Suppress("FunctionName")
    fun getHasManualDoNotSell_W8LJ4n8(ptr: Long): Boolean = co(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasManualHasUserConsent_W8LJ4n8(ptr: Long): Boolean = co(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasManualRevenueUsd_cEW9pDI(ptr: Long): Boolean = ss(ptr, 16) != 0L

    @Suppress("FunctionName")
    fun getHasMaxHeight_bbgjMMM(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorAttempt_fiVk_nU(ptr: Long): Boolean = ss(ptr, 5) != 0L

    /**
     * The fL1kzZI form tests a mediator attempt payload through co at slot 7, and the o_WKg8A form
     * tests it through cs at slot 4.
     */
    @Suppress("FunctionName")
    fun getHasMediatorAttemptPayload_fL1kzZI(ptr: Long): Boolean = co(ptr, 7) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorAttemptPayload_o_WKg8A(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorName_ta8m8WA(ptr: Long): Boolean = ss(ptr, 7) != 0L

    /**
     * Timing presence is count-guarded through co in some layouts and read directly through cs in
     * others. Each check uses the same slot and helper as the getMethodLoadMs or getMethodShowMs
     * reader with the same suffix.
     */
    @Suppress("FunctionName")
    fun getHasMethodLoadMs__xt1Iw4(ptr: Long): Boolean = co(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_1YqfNws(ptr: Long): Boolean = co(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_flXQ2G0(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_pLgX5V8(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_tjrsMx4(ptr: Long): Boolean = co(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_vhxMMwM(ptr: Long): Boolean = co(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_xYgXdG4(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodShowMs_6fPRaRY(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasMethodShowMs_MgEdSCY(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodShowMs_WtM1Quw(ptr: Long): Boolean = co(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodShowMs_jImMOn4(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMtype_K5TLwKw(ptr: Long): Boolean = ss(ptr, 19) != 0L

    @Suppress("FunctionName")
    fun getHasMutedByDefault_ujKAlso(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasNbr_kli0hSs(ptr: Long): Boolean = cs(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasNetworkName_cEW9pDI(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasNetworkPlacement_cEW9pDI(ptr: Long): Boolean = ss(ptr, 7) != 0L

    @Suppress("FunctionName")
    fun getHasOrchestrationId_ta8m8WA(ptr: Long): Boolean = ss(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasOrchestrationStart_fiVk_nU(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasOrchestratorSelection_fiVk_nU(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasOrientation_ujKAlso(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasParkedNotReady_UQugUNg(ptr: Long): Boolean = ss(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasParkedNotReadyExternal_UQugUNg(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasParsed_0RXC_kk(ptr: Long): Boolean = co(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasPartnerName_cEW9pDI(ptr: Long): Boolean = ss(ptr, 15) != 0L

    @Suppress("FunctionName")
    fun getHasPersistLines_NyV1hCI(ptr: Long): Boolean = co(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasPlacement_ta8m8WA(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasPlatformName_qMoB6kc(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasPlayerConfig_K5TLwKw(ptr: Long): Boolean = ss(ptr, 16) != 0L

    @Suppress("FunctionName")
    fun getHasPluginVersion_QWrsMCM(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasPrecision_cEW9pDI(ptr: Long): Boolean = ss(ptr, 13) != 0L

    @Suppress("FunctionName")
    fun getHasPrice_cEW9pDI(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasPriceUsd_l0KR9Kw(ptr: Long): Boolean = co(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasPublisherTargeting_Eeyvq6A(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasReason__RlOq0I(ptr: Long): Boolean = co(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasReason_xzCZlkk(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasRenderFailureMs_6fPRaRY(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasRenderFailureMs_MgEdSCY(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasRenderFailureMs_jImMOn4(ptr: Long): Boolean = cs(ptr, 3) != 0L

    @Suppress("FunctionName")
    fun getHasRevenue_cEW9pDI(ptr: Long): Boolean = ss(ptr, 8) != 0L

    @Suppress("FunctionName")
    fun getHasRevenuePerImpressionUsd_cEW9pDI(ptr: Long): Boolean = ss(ptr, 19) != 0L

    @Suppress("FunctionName")
    fun getHasRevisionAlgorithm_0RXC_kk(ptr: Long): Boolean = co(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasRevisionHash_0RXC_kk(ptr: Long): Boolean = co(ptr, 4) != 0L

    // Typed getters that read fields of flat wire records through the slot helpers.
    public fun getHasReward_fiVk_nU(handle: Long): Boolean = ss(handle, 9) != 0L
    public fun getHasRound_KGu4O4o(handle: Long): Boolean = ss(handle, 1) != 0L
    /**
     * getHasRung_LBDsHLw uses co at slot 2, the slot that getRung_LBDsHLw unboxes.
     */
    public fun getHasRung_LBDsHLw(handle: Long): Boolean = co(handle, 2) != 0L
    public fun getHasS_exk0OF8(handle: Long): Boolean = ss(handle, 2) != 0L
    public fun getHasScreenScale_QWrsMCM(handle: Long): Boolean = ss(handle, 15) != 0L
    /**
     * Count-guarded presence at slot 4, the slot getSdkSpliceAt_NyV1hCI unboxes.
     */
    public fun getHasSdkSpliceAt_NyV1hCI(handle: Long): Boolean = co(handle, 4) != 0L
    public fun getHasSeat_0gT3mto(handle: Long): Boolean = ss(handle, 0) != 0L
    public fun getHasSkipEvent_AZom1Lk(handle: Long): Boolean = ss(handle, 6) != 0L
    public fun getHasStoredBid_9m3JWKo(handle: Long): Boolean = ss(handle, 0) != 0L
    public fun getHasText_5Bwx_B8(handle: Long): Boolean = co(handle, 1) != 0L
    public fun getHasTimeoutMs_R_Lp6Vs(handle: Long): Boolean = ss(handle, 4) != 0L
    public fun getHasToken_ZFwcPP4(handle: Long): Boolean = cs(handle, 3) != 0L
    /**
     * Reads the boxed Boolean in command slot 1; an absent field and a stored 0 both give false.
     */
    public fun getHasUserConsent_W8LJ4n8(handle: Long): Boolean {
        val raw = cs(handle, 1)
        return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
    }
    /**
     * Reads the source enum for the consent value at command slot 2. The Has in its name is part
     * of the field name, not a presence test.
     */
    public fun getHasUserConsentSource_W8LJ4n8(handle: Long): PrivacySource = enum_(privacySourceValues, cs(handle, 2))
    public fun getHasWaterfallAdUnitId_RPY6tsI(handle: Long): Boolean = ss(handle, 6) != 0L
    public fun getHasWaterfallFormat_RPY6tsI(handle: Long): Boolean = ss(handle, 7) != 0L
    public fun getHasWaterfallRevision_RPY6tsI(handle: Long): Boolean = ss(handle, 8) != 0L
    public fun getHasWinner_gznricA(handle: Long): Boolean = co(handle, 2) != 0L
    public fun getHasWinningBidderName_ta8m8WA(handle: Long): Boolean = ss(handle, 8) != 0L
    public fun getHasWinningBidderWire_7DpnzsE(handle: Long): Boolean = ss(handle, 8) != 0L
    public fun getHasWinningBidderWire_l0KR9Kw(handle: Long): Boolean = co(handle, 5) != 0L
    public fun getHasWireCode_dMDpNXQ(handle: Long): Boolean = ss(handle, 2) != 0L
    /**
     * A direct table reference at headerless slot 4, wrapped as LatchV; getFStruct_s5dU4pQ wraps
     * slot 12 the same way.
     */
    public fun getHeldSince__Ub0G7g(handle: Long): LatchV = LatchV(child(handle, ss(handle, 4)))
    public fun getId_K5TLwKw(handle: Long): String = str(ss(handle, 12))
    public fun getImpId_A_4bjTs(handle: Long): String = str(ss(handle, 0))
    public fun getImpLink_AZom1Lk(handle: Long): String = str(ss(handle, 4))
    public fun getImpression_fiVk_nU(handle: Long): String = str(ss(handle, 7))
    public fun getInFlight_7DpnzsE(handle: Long): Boolean = ss(handle, 7) != 0L
    public fun getInFlight_xzCZlkk(handle: Long): Boolean = cs(handle, 4) != 0L
    public fun getInfo_ZDEEwc4(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, ss(handle, 1)))
    public fun getInit_fiVk_nU(handle: Long): String = str(ss(handle, 0))
    /**
     * Optional Boolean guarded by co at slot 6: a record listing 6 or fewer fields, an unset slot
     * and a boxed 0 all read false.
     */
    public fun getInvalid_qMoB6kc(handle: Long): Boolean {
        val raw = co(handle, 6)
        return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
    }
    public fun getInvalidWaterfallSelection_K5TLwKw(handle: Long): Boolean = ss(handle, 11) != 0L
    public fun getInvalidWaterfallSelection_RPY6tsI(handle: Long): Boolean = ss(handle, 5) != 0L
    public fun getJson_8_trBFQ(handle: Long): String = str(ss(handle, 1))
    public fun getJson_exk0OF8(handle: Long): String = str(ss(handle, 6))
    public fun getKey_Qau1b6k(handle: Long): String = str(ss(handle, 0))
    public fun getKey_exk0OF8(handle: Long): String = str(ss(handle, 0))
    /**
     * Unlike getKind(c), which reads the 16-bit code in the record header, these kind getters read
     * an enum index from a field slot.
     */
    public fun getKind_763OeCU(handle: Long): AdvLoadKind = enum_(advLoadKindValues, cs(handle, 2))
    // The command kind is an unsigned 16-bit code at the record start.
    public fun getKind(c: FlatCmd): CmdKind = CmdKind.of(buf.getShort(at(c.p)).toInt() and 0xffff)
    public fun getKind__RlOq0I(handle: Long): AdvMetricKind = enum_(advMetricKindValues, cs(handle, 1))
    public fun getKind_cEW9pDI(handle: Long): ArbKind = enum_(arbKindValues, ss(handle, 4))
    public fun getKind_exk0OF8(handle: Long): ExtraKind = enum_(extraKindValues, ss(handle, 1))
    public fun getKind_xzCZlkk(handle: Long): CacheMetricKind = enum_(cacheMetricKindValues, cs(handle, 1))
    public fun getKnown_LtbAHYs(handle: Long): Boolean = ss(handle, 2) != 0L
    /**
     * Optional Double at headerless slot 17; an absent field reads 0.0.
     */
    public fun getLastEcpm_cEW9pDI(handle: Long): Double {
        val raw = ss(handle, 17)
        return Double.fromBits(if (raw != 0L) boxed(handle, raw) else 0L)
    }
    public fun getLastPrecision_cEW9pDI(handle: Long): String = str(ss(handle, 18))
    public fun getLastSuccessAgeMs_yBBGsQA(handle: Long): Long {
        val raw = ss(handle, 1)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getLatencyMs_E_bzBkg(handle: Long): Long = cs(handle, 3)
    public fun getLatencyMs_R_Lp6Vs(handle: Long): Long = ss(handle, 2)
    public fun getLineItemId_KGu4O4o(handle: Long): String = str(ss(handle, 2))
    public fun getLoadFailures_yBBGsQA(handle: Long): Int = ss(handle, 2).toInt()
    /**
     * Each loadId reader here takes command slot 1 and truncates it to Int.
     */
    public fun getLoadId__xt1Iw4(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_1YqfNws(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_763OeCU(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_DL3Re34(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_Lx18Fho(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_kobX_V4(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_l0KR9Kw(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_tOdefwU(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadId_xYgXdG4(handle: Long): Int = cs(handle, 1).toInt()
    public fun getLoadStartMs_kobX_V4(handle: Long): Long = cs(handle, 2)
    public fun getLoadSuccess_fiVk_nU(handle: Long): String = str(ss(handle, 2))
    public fun getLoss_fiVk_nU(handle: Long): String = str(ss(handle, 3))
    public fun getLoss205_NCkD4W4(handle: Long): Boolean = cs(handle, 3) != 0L
    /**
     * Malformed is decoded as text from command slot 2; getHasMalformed_0RXC_kk tests the same
     * slot.
     */
    public fun getMalformed_0RXC_kk(handle: Long): String = str(cs(handle, 2))
    public fun getManualDoNotSell_W8LJ4n8(handle: Long): Boolean {
        val raw = co(handle, 6)
        return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
    }
    public fun getManualHasUserConsent_W8LJ4n8(handle: Long): Boolean {
        val raw = co(handle, 5)
        return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
    }
    public fun getManualRevenueUsd_cEW9pDI(handle: Long): Double {
        val raw = ss(handle, 16)
        return Double.fromBits(if (raw != 0L) boxed(handle, raw) else 0L)
    }
    public fun getMaxConcurrent_UQugUNg(handle: Long): Int = ss(handle, 4).toInt()
    public fun getMaxHeight_bbgjMMM(handle: Long): Int {
        val raw = ss(handle, 1)
        return (if (raw != 0L) boxed(handle, raw) else 0L).toInt()
    }
    /**
     * maxPendingBytes is returned as an unconverted Long, while maxRetries at slot 1 is truncated
     * to Int.
     */
    public fun getMaxPendingBytes_cTYD0Ag(handle: Long): Long = cs(handle, 3)
    public fun getMaxQueue_JRSVcWs(handle: Long): Int = ss(handle, 1).toInt()
    public fun getMaxRetries_cTYD0Ag(handle: Long): Int = cs(handle, 1).toInt()
    public fun getMediatorAttempt_fiVk_nU(handle: Long): String = str(ss(handle, 5))
    /**
     * There are three mediator-attempt payload readers. _XYXN20 holds the core ref directly in
     * headerless slot 3, _fL1kzZI keeps an optional box in count-guarded slot 7, and _o_WKg8A
     * keeps one in command slot 4. All three resolve the ref through tokText.
     */
    public fun getMediatorAttemptPayload__XYXN20(handle: Long): String = tokText(ss(handle, 3))
    public fun getMediatorAttemptPayload_fL1kzZI(handle: Long): String {
        val raw = co(handle, 7)
        return tokText(if (raw != 0L) boxed(handle, raw) else 0L)
    }
    public fun getMediatorAttemptPayload_o_WKg8A(handle: Long): String {
        val raw = cs(handle, 4)
        return tokText(if (raw != 0L) boxed(handle, raw) else 0L)
    }
    public fun getMediatorAttemptPayloadRef__XYXN20(handle: Long): Long = ss(handle, 3)
    public fun getMediatorAttemptPayloadRef_fL1kzZI(handle: Long): Long {
        val raw = co(handle, 7)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMediatorAttemptPayloadRef_o_WKg8A(handle: Long): Long {
        val raw = cs(handle, 4)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMediatorName_fL1kzZI(handle: Long): String = str(cs(handle, 2))
    public fun getMediatorName_ta8m8WA(handle: Long): String = str(ss(handle, 7))
    public fun getMessage_dMDpNXQ(handle: Long): String = str(ss(handle, 1))
    /**
     * Optional Long timings: a zero slot, or for co readers a field past the record's count, reads
     * 0. Otherwise the box's slot 0 is returned whole.
     */
    public fun getMethodLoadMs__xt1Iw4(handle: Long): Long {
        val raw = co(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_1YqfNws(handle: Long): Long {
        val raw = co(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_flXQ2G0(handle: Long): Long {
        val raw = cs(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_pLgX5V8(handle: Long): Long {
        val raw = cs(handle, 3)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_tjrsMx4(handle: Long): Long {
        val raw = co(handle, 1)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_vhxMMwM(handle: Long): Long {
        val raw = co(handle, 1)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodLoadMs_xYgXdG4(handle: Long): Long {
        val raw = cs(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodShowMs_6fPRaRY(handle: Long): Long {
        val raw = cs(handle, 3)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodShowMs_MgEdSCY(handle: Long): Long {
        val raw = cs(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodShowMs_WtM1Quw(handle: Long): Long {
        val raw = co(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    public fun getMethodShowMs_jImMOn4(handle: Long): Long {
        val raw = cs(handle, 2)
        return if (raw != 0L) boxed(handle, raw) else 0L
    }
    /**
     * Optional Int at slot 19; getMtypeInvalid_K5TLwKw is a separate Boolean at slot 20 and is
     * read independently.
     */
    public fun getMtype_K5TLwKw(handle: Long): Int {
        val raw = ss(handle, 19)
        return (if (raw != 0L) boxed(handle, raw) else 0L).toInt()
    }
    public fun getMtypeInvalid_K5TLwKw(handle: Long): Boolean = ss(handle, 20) != 0L
    /**
     * Optional Boolean at headerless slot 2: an absent field and a boxed 0 both read false.
     */
    public fun getMutedByDefault_ujKAlso(handle: Long): Boolean {
        val raw = ss(handle, 2)
        return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
    }
    public fun getN_exk0OF8(handle: Long): Long = ss(handle, 3)
    /**
     * An open code: a non-negative value below the list size indexes MetricNameCodes.known, a
     * value with bit 63 set names tail text, and a value from the list size upward throws in open.
     */
    public fun getName_A_j3qE8(handle: Long): String = open(MetricNameCodes.known, ss(handle, 0))
    public fun getName_DQl5GoI(handle: Long): String = str(ss(handle, 0))
    // List sizes sit in the high 32 bits of the slot.
    public fun getNamesSize_nSY1R7A(handle: Long): Int = (cs(handle, 1) ushr 32).toInt()
    public fun getNbr_kli0hSs(handle: Long): Int {
        val raw = cs(handle, 6)
        return (if (raw != 0L) boxed(handle, raw) else 0L).toInt()
    }
    public fun getNetwork_8_trBFQ(handle: Long): String = str(ss(handle, 0))
    public fun getNetworkLabel_RPY6tsI(handle: Long): String = str(ss(handle, 2))
    public fun getNetworkName_RPY6tsI(handle: Long): String = str(ss(handle, 1))
    public fun getNetworkName_cEW9pDI(handle: Long): String = str(ss(handle, 6))
    public fun getNetworkPlacement_cEW9pDI(handle: Long): String = str(ss(handle, 7))
    public fun getNetworkWire_RPY6tsI(handle: Long): String = str(ss(handle, 0))
    public fun getNonbidsSize_0gT3mto(handle: Long): Int = (ss(handle, 1) ushr 32).toInt()
    public fun getNotifyQuality_9x_I4hM(handle: Long): Boolean = cs(handle, 3) != 0L
    public fun getNuid_5F4lO6w(handle: Long): String = str(ss(handle, 0))
    /**
     * The ok and on flags sit at command slot 1 in most layouts; _QHQDb5k keeps ok at slot 2.
     */
    public fun getOk_4_LOWUE(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOk_E3WTuZc(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOk_LBDsHLw(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOk_QHQDb5k(handle: Long): Boolean = cs(handle, 2) != 0L
    public fun getOk_kli0hSs(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOk_mc8jLwI(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOk_qMoB6kc(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOn_3RADciQ(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOn_g3Lfto4(handle: Long): Boolean = cs(handle, 1) != 0L
    public fun getOptimistic_763OeCU(handle: Long): Boolean = cs(handle, 3) != 0L
    /**
     * orchestrationId is text at command slots 2, 6 and 3 in three command layouts, and at
     * headerless slot 2 for _ta8m8WA.
     */
    public fun getOrchestrationId_ZFwcPP4(handle: Long): String = str(cs(handle, 2))
    public fun getOrchestrationId_fL1kzZI(handle: Long): String = str(cs(handle, 6))
    public fun getOrchestrationId_o_WKg8A(handle: Long): String = str(cs(handle, 3))
    public fun getOrchestrationId_ta8m8WA(handle: Long): String = str(ss(handle, 2))
    public fun getOrchestrationStart_fiVk_nU(handle: Long): String = str(ss(handle, 4))
    public fun getOrchestratorSelection_fiVk_nU(handle: Long): String = str(ss(handle, 6))
    public fun getOrientation_ujKAlso(handle: Long): String = str(ss(handle, 5))
    public fun getOrigin_l0KR9Kw(handle: Long): OrchOrigin = enum_(orchOriginValues, cs(handle, 3))
    public fun getOsVersion_QWrsMCM(handle: Long): String = str(ss(handle, 7))
    /**
     * Both outcome enums sit at headerless slot 1. They index different value arrays, so the
     * array, not the slot, decides which constant an index maps to.
     */
    public fun getOutcome_8VaX2LI(handle: Long): TelemetryOutcome = enum_(telemetryOutcomeValues, ss(handle, 1))
    public fun getOutcome_glCv754(handle: Long): AuOutcome = enum_(auOutcomeValues, ss(handle, 1))
    public fun getOutcomesSize_PDUc7mg(handle: Long): Int = (cs(handle, 2) ushr 32).toInt()

    // Typed field getters that read flat wire data by slot. A "...Size" getter takes the element
    // count from the upper 32 bits of its slot; an optional field reads 0 when its slot is 0 and
    // otherwise reads the boxed value the slot points at.
    public fun getOutcomesSize_XKH0wYw(p: Long): Int = (cs(p, 1) ushr 32).toInt()

    public fun getParkedExpired_UQugUNg(p: Long): Boolean = ss(p, 2) != 0L

    /**
     * Optional Booleans at slots 6 and 5 of this layout; getParkedExpired and getParkedTypeOk at
     * slots 2 and 3 are plain flags.
     */
    public fun getParkedNotReady_UQugUNg(p: Long): Boolean { val slot = ss(p, 6); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    public fun getParkedNotReadyExternal_UQugUNg(p: Long): Boolean { val slot = ss(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    public fun getParkedTypeOk_UQugUNg(p: Long): Boolean = ss(p, 3) != 0L

    /**
     * A count-guarded table reference: with 6 or fewer fields, child receives 0 and the
     * ConfigParsedWV handle's lower half is 0.
     */
    public fun getParsed_2doPOzI(p: Long): ConfigParsedWV = ConfigParsedWV(child(p, co(p, 6)))

    /**
     * The participant count comes from the upper half of command slot 9. getSeatCount_kli0hSs at
     * slot 7 is a stored integer rather than a list count.
     */
    public fun getParticipantsSize_kli0hSs(p: Long): Int = (cs(p, 9) ushr 32).toInt()

    public fun getPartnerName_cEW9pDI(p: Long): String = str(ss(p, 15))

    public fun getPermitId_QOfUY_w(p: Long): Int = cs(p, 1).toInt()

    public fun getPermitId_o9se_R8(p: Long): Int = cs(p, 1).toInt()

    public fun getPersist_y3rfs48(p: Long): Boolean = cs(p, 2) != 0L

    /**
     * The count of a count-guarded list: a record listing 5 or fewer fields reports 0 elements.
     */
    public fun getPersistLinesSize_NyV1hCI(p: Long): Int = (co(p, 5) ushr 32).toInt()

    public fun getPlacement_ta8m8WA(p: Long): String = str(ss(p, 5))

    public fun getPlatform_cEW9pDI(p: Long): String = str(ss(p, 1))

    public fun getPlatform_qMoB6kc(p: Long): String = str(cs(p, 2))

    public fun getPlatformName_cEW9pDI(p: Long): String = str(ss(p, 2))

    public fun getPlatformName_qMoB6kc(p: Long): String = str(cs(p, 3))

    public fun getPlayerConfig_cmbOsGI(p: Long): PlayerConfigWV = PlayerConfigWV(child(p, ss(p, 16)))

    public fun getPluginVersion_QWrsMCM(p: Long): String = str(ss(p, 5))

    /**
     * postId sits at command slot 1 in each of these layouts.
     */
    public fun getPostId_5eQhKe8(p: Long): Int = cs(p, 1).toInt()

    public fun getPostId_NyV1hCI(p: Long): Int = cs(p, 1).toInt()

    public fun getPostId_QHQDb5k(p: Long): Int = cs(p, 1).toInt()

    public fun getPostId_aQM03i8(p: Long): Int = cs(p, 1).toInt()

    public fun getPostId_toUJYxQ(p: Long): Int = cs(p, 1).toInt()

    public fun getPostId_y3rfs48(p: Long): Int = cs(p, 1).toInt()

    public fun getPrecision_3GL_YII(p: Long): String = str(ss(p, 2))

    public fun getPrecision_cEW9pDI(p: Long): String = str(ss(p, 13))

    public fun getPreloadInFlight_ataZqlY(p: Long): Boolean = ss(p, 1) != 0L

    public fun getPresent_0RXC_kk(p: Long): Boolean = cs(p, 1) != 0L

    /**
     * Optional Double at headerless slot 14; an absent field reads 0.0. getPriceUsd_l0KR9Kw below
     * reads its box through co at slot 4.
     */
    public fun getPrice_cEW9pDI(p: Long): Double { val slot = ss(p, 14); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getPriceUsd_l0KR9Kw(p: Long): Double { val slot = co(p, 4); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getQueuedFailed_pLgX5V8(p: Long): Boolean = cs(p, 2) != 0L

    public fun getRank_K5TLwKw(p: Long): Int = ss(p, 5).toInt()

    public fun getRank_KGu4O4o(p: Long): Int = ss(p, 0).toInt()

    public fun getRate_A_j3qE8(p: Long): Double = Double.fromBits(ss(p, 1))

    public fun getRatesSize_JRSVcWs(p: Long): Int = (ss(p, 3) ushr 32).toInt()

    /**
     * Copies the raw bytes at headerless slot 2 into a new array without decoding them, so the
     * caller handles their encoding.
     */
    public fun getRawJson_OmXHGjA(p: Long): ByteArray = bytes(ss(p, 2))

    /**
     * The reason readers differ in shape. Most are enums over different value arrays at command
     * slots 3, 2 and 1; _RlOq0I is a count-guarded optional enum, and _xzCZlkk is decoded text.
     */
    public fun getReason_W_qBU1U(p: Long): TelemetryLoss = enum_(telemetryLossValues, cs(p, 3))

    public fun getReason_WfH0zPY(p: Long): OrchRelease = enum_(orchReleaseValues, cs(p, 2))

    /**
     * An absent reason, whether the slot is 0 or lies past the record's field count, becomes index
     * 0 and reads as advPauseReasonValues[0].
     */
    public fun getReason__RlOq0I(p: Long): AdvPauseReason { val slot = co(p, 3); return enum_(advPauseReasonValues, if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getReason_cL0mBjc(p: Long): DestroyReason = enum_(destroyReasonValues, cs(p, 2))

    public fun getReason_m5NCXc8(p: Long): AdvRelease = enum_(advReleaseValues, cs(p, 2))

    public fun getReason_xzCZlkk(p: Long): String = str(cs(p, 3))

    public fun getReason_zp8m5Ow(p: Long): AdvReject = enum_(advRejectValues, cs(p, 1))

    public fun getRefId_Kv_EpvY(p: Long): Int = cs(p, 2).toInt()

    public fun getRenderFailureMs_6fPRaRY(p: Long): Long { val slot = cs(p, 4); return if (slot == 0L) 0L else boxed(p, slot) }

    public fun getRenderFailureMs_MgEdSCY(p: Long): Long { val slot = cs(p, 3); return if (slot == 0L) 0L else boxed(p, slot) }

    public fun getRenderFailureMs_jImMOn4(p: Long): Long { val slot = cs(p, 3); return if (slot == 0L) 0L else boxed(p, slot) }

    public fun getRenderFailures_yBBGsQA(p: Long): Int = ss(p, 3).toInt()

    public fun getReportExpiry_6fPRaRY(p: Long): Boolean = cs(p, 2) != 0L

    public fun getReportExpiry_pLgX5V8(p: Long): Boolean = cs(p, 4) != 0L

    public fun getReportStale_sMA3VmY(p: Long): Boolean = cs(p, 1) != 0L

    public fun getRequestId_1uc51Sk(p: Long): Int = cs(p, 1).toInt()

    public fun getRequestId_yFUZQmE(p: Long): Int = cs(p, 1).toInt()

    public fun getResponseId_kli0hSs(p: Long): String = str(cs(p, 3))

    public fun getRevenue_K5TLwKw(p: Long): Double = Double.fromBits(ss(p, 7))

    public fun getRevenue_cEW9pDI(p: Long): Double { val slot = ss(p, 8); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getRevenuePerImpressionUsd_cEW9pDI(p: Long): Double { val slot = ss(p, 19); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    /**
     * Optional Int in count-guarded slot 5. getRevisionHash and getRevisionVersion read slots 4
     * and 3 of the same layout.
     */
    public fun getRevisionAlgorithm_0RXC_kk(p: Long): Int { val slot = co(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)).toInt() }

    /**
     * str on a count-guarded slot: a record listing 4 or fewer fields yields an empty string.
     */
    public fun getRevisionHash_0RXC_kk(p: Long): String = str(co(p, 4))

    public fun getRevisionVersion_0RXC_kk(p: Long): Long = cs(p, 3)

    public fun getReward_fiVk_nU(p: Long): String = str(ss(p, 9))

    public fun getRound_KGu4O4o(p: Long): String = str(ss(p, 1))

    public fun getRunId_SliCbVU(p: Long): Int = cs(p, 1).toInt()

    public fun getRunId_kXqvVjw(p: Long): Int = cs(p, 1).toInt()

    public fun getRung_3SGZ1T0(p: Long): InitRung = enum_(initRungValues, cs(p, 1))

    /**
     * _3SGZ1T0 and _MKeyxGM read the rung enum at command slot 1, while this form unboxes an
     * optional index from count-guarded slot 2, so absence reads as initRungValues[0].
     */
    public fun getRung_LBDsHLw(p: Long): InitRung { val slot = co(p, 2); return enum_(initRungValues, if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getRung_MKeyxGM(p: Long): InitRung = enum_(initRungValues, cs(p, 1))

    public fun getS_exk0OF8(p: Long): String = str(ss(p, 2))

    public fun getSampleRate_DQl5GoI(p: Long): Double = Double.fromBits(ss(p, 1))

    public fun getSampleRate_JRSVcWs(p: Long): Double = Double.fromBits(ss(p, 2))

    public fun getScreenScale_QWrsMCM(p: Long): Double { val slot = ss(p, 15); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    /**
     * _NyV1hCI keeps the splice index as a count-guarded optional box at slot 4; _aQM03i8 stores
     * it directly at command slot 4.
     */
    public fun getSdkSpliceAt_NyV1hCI(p: Long): Int { val slot = co(p, 4); return (if (slot == 0L) 0L else boxed(p, slot)).toInt() }

    public fun getSdkSpliceAt_aQM03i8(p: Long): Int = cs(p, 4).toInt()

    public fun getSdkVersion_QWrsMCM(p: Long): String = str(ss(p, 4))

    public fun getSeat_0gT3mto(p: Long): String = str(ss(p, 0))

    public fun getSeatCount_kli0hSs(p: Long): Int = cs(p, 7).toInt()

    public fun getSeatIndex_K5TLwKw(p: Long): Int = ss(p, 0).toInt()

    public fun getSeatNonbidsSize_kli0hSs(p: Long): Int = (cs(p, 8) ushr 32).toInt()

    public fun getSendIntervalS_JRSVcWs(p: Long): Long = ss(p, 0)

    public fun getSessionId_5F4lO6w(p: Long): Int = ss(p, 1).toInt()

    public fun getSessionStartTime_5F4lO6w(p: Long): Long = ss(p, 3)

    /**
     * showId sits at command slot 1 in each layout read here.
     */
    public fun getShowId_6Xgmw5U(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_6fPRaRY(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_MgEdSCY(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_V_cMpZY(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_WtM1Quw(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_Zt55LXY(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_jImMOn4(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_s0J0mgw(p: Long): Int = cs(p, 1).toInt()

    public fun getShowId_uj7ZvCo(p: Long): Int = cs(p, 1).toInt()

    public fun getShowTimeoutMs_MgEdSCY(p: Long): Long = cs(p, 4)

    public fun getSilent_flXQ2G0(p: Long): Boolean = cs(p, 3) != 0L

    public fun getSilent_kobX_V4(p: Long): Boolean = cs(p, 3) != 0L

    public fun getSilent_xYgXdG4(p: Long): Boolean = cs(p, 3) != 0L

    public fun getSkipDelayS_ujKAlso(p: Long): Double = Double.fromBits(ss(p, 1))

    public fun getSkipEvent_AZom1Lk(p: Long): String = str(ss(p, 6))

    /**
     * Source enums: fillSourceValues at headerless slot 3, and expirySourceValues at command slot
     * 2 for two layouts.
     */
    public fun getSource_7DpnzsE(p: Long): FillSource = enum_(fillSourceValues, ss(p, 3))

    public fun getSource_NCkD4W4(p: Long): ExpirySource = enum_(expirySourceValues, cs(p, 2))

    public fun getSource_vuMEwEM(p: Long): ExpirySource = enum_(expirySourceValues, cs(p, 2))

    /**
     * spanStart and spanLen are plain Ints at slots 1 and 2, not a tail reference, so they are not
     * range-checked here.
     */
    public fun getSpanLen_K5TLwKw(p: Long): Int = ss(p, 2).toInt()

    public fun getSpanStart_K5TLwKw(p: Long): Int = ss(p, 1).toInt()

    public fun getStage_R_Lp6Vs(p: Long): AuStage = enum_(auStageValues, ss(p, 1))

    public fun getStats_nQjK8tc(p: Long): CoordStatsV = CoordStatsV(child(p, cs(p, 1)))

    public fun getStatusCode_A_4bjTs(p: Long): Int = ss(p, 1).toInt()

    public fun getStops_LtbAHYs(p: Long): Long = ss(p, 1)

    /**
     * Optional Int at headerless slot 0; getHasStoredBid_9m3JWKo tests the same slot.
     */
    public fun getStoredBid_9m3JWKo(p: Long): Int { val slot = ss(p, 0); return (if (slot == 0L) 0L else boxed(p, slot)).toInt() }

    /**
     * Byte offset in buf where the tail begins. bytes, slice and child add each reference's lower
     * 32 bits to it, so every tail reference is relative to this one base.
     */
    protected abstract val tailAt: Int

    /**
     * Every getTarget reader takes command slot 0 truncated to Int. No other accessor here reads
     * cs slot 0, so per-record fields start at slot 1.
     */
    public fun getTarget__3AjOTE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget__53eoyI(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget__xt1Iw4(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_0IGgmzs(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_0RXC_kk(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_0lS2yTM(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_0vR6BTw(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_1IpqMtE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_1YqfNws(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_1uc51Sk(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_3RADciQ(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_3SGZ1T0(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_4_LOWUE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_4OnHHVE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_5Bwx_B8(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_5eQhKe8(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_5h0QFOQ(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_6Xgmw5U(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_6fPRaRY(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_763OeCU(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_7c9Ql1A(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_7ci8Hg0(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_8Bmh7Ac(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_8bz0xlE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_9x_I4hM(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_AwMyvxU(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_BVJWjzI(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_CMsTlGY(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_CeJ9D9g(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_CwSBmH8(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_DL3Re34(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_E3WTuZc(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_E_bzBkg(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_Ej1482Q(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_Fafg42U(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_GYRaFbw(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_HOFnHa0(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_Iruy9NY(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_JxsAvdY(p: Long): Int = cs(p, 0).toInt()

    /**
     * The FlatCmd overload reads the same slot 0 from c.p, the handle that getKind(c) also uses.
     */
    public fun getTarget(c: FlatCmd): Int = cs(c.p, 0).toInt()

    public fun getTarget_KMT1uCE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_KYETy2o(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_Kv_EpvY(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_LBDsHLw(p: Long): Int = cs(p, 0).toInt()

    /** Slot [k] of the nested table behind [p]; every slot of an absent table (offset 0) reads 0. */
    protected fun ss(p: Long, k: Int): Long {
        // The table start reported by at is the base, and slot k lies 8 * k bytes past it with no
        // header. Example: k = 3 reads at a + 24.
        val a = at(p)
        // Because a is checked before range, an absent table costs no buffer read; a non-zero
        // start still goes through range.
        return if (a == 0) 0L else buf.getLong(range(a + 8L * k, 8L))
    }

    /** The UTF-8 text a reference points at; 0 (absent) reads as "". */
    protected fun str(slot: Long): String = bytes(slot).decodeToString()

    /** The text of the core-owned token [slot]; "" when absent or stale. */
    protected fun tokText(slot: Long): String = CoreTokens.textOf(slot)

    /** A tracked token holding the core ref [slot]; [CoreToken.EMPTY] when absent or not held. */
    protected fun heldTok(slot: Long): CoreToken = CoreTokens.hold(slot) ?: CoreToken.EMPTY

    /**
     * An open enum: the index of a code in [values], or, with the top bit set, a reference to text
     * that [values] does not hold.
     */
    protected fun open(values: List<String>, slot: Long): String = when {
        // A negative slot has bit 63 set, so it is treated as a tail reference, and bytes masks
        // that bit out of the length. Example: Long.MIN_VALUE or (4L shl 32) or 0x30 decodes 4
        // bytes at tailAt + 0x30.
        slot < 0L -> str(slot)
        // A non-negative slot below values.size is an index into the known list; for example, 2
        // returns values[2]. Anything from values.size upward falls through and throws.
        slot < values.size -> values[slot.toInt()]
        else -> throw FlatFormatException("open code $slot")
    }

    /** [off] as an index, once [len] bytes from it lie within the batch. */
    protected fun range(off: Long, len: Long): Int {
        // Rejects negative offsets or lengths and any span ending past buf.limit(). Example: with
        // a limit of 100, off 96 and len 8 give 104 > 100 and throw, while off 92 passes. Because
        // the limit is an Int, a passing off fits in Int.
        if (off < 0L || len < 0L || off + len > buf.limit()) throw FlatFormatException("range $off+$len")
        return off.toInt()
    }

    /** The bytes a reference points at, as a view over the batch rather than a copy. */
    protected fun slice(slot: Long): ByteBuffer {
        // Decodes the reference as bytes does: length from bits 32 to 62, and offset tailAt plus
        // the lower 32 bits, range-checked before any view is made.
        val len = (slot ushr 32 and 0x7fffffffL).toInt()
        val o = range(tailAt + (slot and 0xffffffffL), len.toLong())
        // duplicate leaves buf's own position and limit unchanged. The limit is set before the
        // position, so o never exceeds the limit when it is applied. slice then yields a buffer
        // whose index 0 is byte o and whose capacity is len, sharing buf's content.
        return buf.duplicate().apply { limit(o + len); position(o) }.slice()
    }
}
