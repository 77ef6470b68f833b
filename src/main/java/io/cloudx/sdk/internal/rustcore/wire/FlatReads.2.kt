package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken
import java.nio.ByteBuffer

// This file shows part 2 of 8 of the FlatReads class. The other parts hold its remaining members,
// including the buffer access, the slot readers and the token helpers that this part calls.
// Members used here that are declared in other parts:
//   public abstract val buf: ByteBuffer
//   protected abstract val tailAt: Int
//   protected fun heldTok(slot: Long): CoreToken
//   protected fun open(values: List<String>, slot: Long): String
//   protected fun range(off: Long, len: Long): Int
//   protected fun slice(slot: Long): ByteBuffer
//   protected fun ss(p: Long, k: Int): Long
//   protected fun str(slot: Long): String
//   protected fun tokText(slot: Long): String
abstract class FlatReads {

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

    fun OrchCancelAttemptV.attemptPayloads(i: Int): String = tokText(element(p, cs(p, 5), i))

    fun AttemptWV.attemptPayloads(i: Int): String = tokText(element(p, ss(p, 4), i))

    fun OrchCancelAttemptV.attemptPayloadsHeld(i: Int): CoreToken = heldTok(element(p, cs(p, 5), i))

    fun AttemptWV.attemptPayloadsHeld(i: Int): CoreToken = heldTok(element(p, ss(p, 4), i))

    fun OrchCancelAttemptV.attemptPayloadsRef(i: Int): Long = element(p, cs(p, 5), i)

    fun AttemptWV.attemptPayloadsRef(i: Int): Long = element(p, ss(p, 4), i)

    fun ArbBidWV.auctionPayloadHeld(): CoreToken = heldTok(ss(p, 1))

    fun AuBidViewV.auctionPayloadHeld(): CoreToken = heldTok(ss(p, 2))

    fun WinnerWV.auctionPayloadHeld(): CoreToken {
        val slot = ss(p, 9)
        // A boxed optional stores 0 when absent. Only a non-zero slot is dereferenced, and 0
        // reaches heldTok unchanged.
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun OrchDeliverV.auctionPayloadHeld(): CoreToken = heldTok(cs(p, 4))

    fun ArbBidWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 2))

    fun AuBidViewV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 0))

    fun BidWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 8))

    fun CandidateWV.bidPayloadHeld(): CoreToken = heldTok(ss(p, 4))

    fun WinnerWV.bidPayloadHeld(): CoreToken {
        val slot = ss(p, 10)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Each element is the slot of a nested table, and child rebases it onto the tail under p's
     * upper half before it is wrapped.
     */
    fun WaterfallCommitV.bids(i: Int): AuBidViewV = AuBidViewV(child(p, element(p, cs(p, 10), i)))

    fun OrchRunArbiterV.bids(i: Int): ArbBidWV = ArbBidWV(child(p, element(p, cs(p, 4), i)))

    fun PostBodyV.bodySlice(): ByteBuffer = slice(cs(p, 2))

    fun HttpRetryV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun HttpGiveUpV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun MetricsPostReadyV.bodySlice(): ByteBuffer = slice(cs(p, 3))

    fun MetricsPostV.bodySlice(): ByteBuffer = slice(cs(p, 2))

    fun PostBodyV.bodyText(): String = str(cs(p, 2))

    fun HttpRetryV.bodyText(): String = str(cs(p, 3))

    fun HttpGiveUpV.bodyText(): String = str(cs(p, 3))

    fun MetricsPostReadyV.bodyText(): String = str(cs(p, 3))

    fun MetricsPostV.bodyText(): String = str(cs(p, 2))

    /** Dereferences a boxed optional: the first slot of the nested table at [slot]. */
    protected fun boxed(p: Long, slot: Long): Long = ss(child(p, slot), 0)

    protected fun bytes(slot: Long): ByteArray {
        // slot = (len << 32) | rel
        val len = (slot ushr 32 and 0x7fffffffL).toInt()
        // The length is the upper half without its sign bit and the offset is the lower half,
        // counted from tailAt. For slot = (3L shl 32) or 16 this copies 3 bytes from tailAt + 16,
        // and range bounds the read before any byte is copied.
        val o = range(tailAt + (slot and 0xffffffffL), len.toLong())
        return ByteArray(len) { buf.get(o + it) }
    }

    fun NativeAdWV.cards(i: Int): EndCardWV = EndCardWV(child(p, element(p, ss(p, 7), i)))

    /** Keeps the upper half of [p] and points its lower half at [slot] in the tail, or at 0 when absent. */
    protected fun child(p: Long, slot: Long): Long {
        at(p)
        // The upper half of p carries over unchanged and only the lower half is replaced. With
        // tailAt = 100 and a slot whose lower half is 16, the lower half becomes 116. A 0 slot
        // gives a lower half of 0, which marks absence.
        return p and 0xffffffffL.inv() or (if (slot != 0L) tailAt + (slot and 0xffffffffL) else 0L)
    }

    /** Field [k] when the table has that many fields, else 0. */
    protected fun co(p: Long, k: Int): Long =
        if (k < (buf.getShort(at(p) + 2).toInt() and 0xffff)) cs(p, k) else 0L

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

    fun InitConcludedV.configPayloadHeld(): CoreToken {
        // Field 8 goes through co, so a table with fewer than 9 fields yields 0 and this ends as
        // heldTok(0), the same as an unset value.
        val slot = co(p, 8)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun SdkConfigWV.configPayloadHeld(): CoreToken {
        val slot = ss(p, 9)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Fields are 8 bytes each after an 8-byte header, so field 5 sits at at(p) + 48. Unlike co,
     * this does not check the field count, and range only bounds the 8-byte read.
     */
    protected fun cs(p: Long, k: Int): Long = buf.getLong(range(at(p) + 8L + k * 8L, 8L))

    /** Element [i] of the list at [slot]; the list length sits in the upper half of [slot]. */
    protected fun element(p: Long, slot: Long, i: Int): Long {
        at(p)
        // The bound is the list length in the upper half of slot, and it is checked only when
        // FLAT_CHECKS is on. Otherwise i goes straight to ss.
        if (FLAT_CHECKS && (i < 0 || i >= (slot ushr 32))) {
            throw FlatFormatException("list index $i")
        }
        // Element i is read as slot i of the table that the list's slot points at.
        return ss(child(p, slot), i)
    }

    protected fun <E> enum(values: Array<E>, slot: Long): E {
        // The stored value is the position in values, so reordering values changes how existing
        // data decodes.
        if (FLAT_CHECKS && (slot < 0L || slot >= values.size)) {
            throw FlatFormatException("enum $slot")
        }
        return values[slot.toInt()]
    }

    fun NatImpressionVerdictV.extras(i: Int): KvWV = KvWV(child(p, element(p, cs(p, 5), i)))

    fun BidRequestWV.extras(i: Int): KvWV = KvWV(child(p, element(p, ss(p, 3), i)))

    fun ProbeWV.fBytesSlice(): ByteBuffer = slice(ss(p, 8))

    fun ProbeWV.fBytesText(): String = str(ss(p, 8))

    /**
     * toInt keeps only the low 32 bits of the stored element.
     */
    fun ProbeWV.fList(i: Int): Int = element(p, ss(p, 17), i).toInt()

    /**
     * This is decoded with open against ProbeKindCodes.known, not with enum and its index check.
     */
    fun ProbeWV.fListOpen(i: Int): String = open(ProbeKindCodes.known, element(p, ss(p, 20), i))

    fun ProbeWV.fListStr(i: Int): String = str(element(p, ss(p, 18), i))

    fun ProbeWV.fListStruct(i: Int): ClockV = ClockV(child(p, element(p, ss(p, 19), i)))

    fun ProbeWV.fOptList(i: Int): String = str(element(p, ss(p, 21), i))

    fun ProbeWV.fOptListNone(i: Int): Long = element(p, ss(p, 22), i)

    fun ProbeWV.fOptTokHeld(): CoreToken {
        val slot = ss(p, 24)
        return heldTok(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun ProbeWV.fTokHeld(): CoreToken = heldTok(ss(p, 23))

    fun AuctionResultWV.failures(i: Int): AuFailureV = AuFailureV(child(p, element(p, ss(p, 4), i)))
}
