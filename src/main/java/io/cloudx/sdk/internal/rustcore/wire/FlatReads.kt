package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.tokens.CoreToken

// Accessors that read fields from a flat wire handle and wrap them as held tokens,
// adapter extras, strings, or typed views over the handle.
abstract class FlatReads {

    // A zero slot means the field is absent; it is then passed to heldTok as 0
    // instead of being boxed.
    fun adUnitDataJsonHeld_fL1kzZI(h: Long): CoreToken =
        heldTok(cs(h, 3).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Slot 23 holds the extras list. element picks entry idx, and child resolves that entry to the
     * handle ExtraKvV wraps. The result is a Long view of one pair, not the whole list, so each
     * extra takes its own call with its own index.
     */
    fun adapterExtras_E0xhnW8(h: Long, idx: Int): Long =
        ExtraKvV.constructor_impl(child(h, element(h, ss(h, 23), idx))) // adapterExtras
    /**
     * Slot 21 holds the adomain list. Entry idx is read with str, so each call yields one domain
     * and reading them all takes one call per index.
     */
    fun adomain_Ye1wgnY(h: Long, idx: Int): String =
        ((str((element(h, (((ss(h, 21)))), (idx))))))
    /**
     * Same zero-means-absent rule as adUnitDataJsonHeld, but read through ss at slot 11. The other
     * arbiterAuctionPayloadHeld reads cs at slot 5, so the name suffix decides which accessor and
     * slot are used, and the two are not interchangeable.
     */
    fun arbiterAuctionPayloadHeld_cEW9pDI(h: Long): CoreToken =
        heldTok(ss(h, 11).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Reads slot 5 through cs. A zero slot again gives heldTok(0) rather than a boxed value.
     */
    fun arbiterAuctionPayloadHeld_kli0hSs(h: Long): CoreToken =
        heldTok(cs(h, 5).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Reads slot 22 through ss, while the variant below reads slot 12. Both yield heldTok(0) when
     * the slot is zero.
     */
    fun arbiterBidPayloadHeld_K5TLwKw(h: Long): CoreToken =
        heldTok(ss(h, 22).let { if (it != 0L) boxed(h, it) else 0L })
    fun arbiterBidPayloadHeld_cEW9pDI(h: Long): CoreToken =
        heldTok(ss(h, 12).let { if (it != 0L) boxed(h, it) else 0L })
    /**
     * Every as* accessor from here on passes h itself, unchanged, to the named view's
     * constructor_impl. Nothing in these accessors checks which variant h holds, so the caller
     * must already know the handle's kind before choosing a view.
     */
    fun asAdvAdoptInstall_oQlwz8k(h: Long): Long =
        AdvAdoptInstallV.constructor_impl((((h)))) // asAdvAdoptInstall
    fun asAdvCancelLoad_givAjhs(h: Long): Long =
        AdvCancelLoadV.constructor_impl((((h)))) // asAdvCancelLoad
    fun asAdvDestroyWrapper_T1v3SIU(h: Long): Long =
        AdvDestroyWrapperV.constructor_impl((((h)))) // asAdvDestroyWrapper
    fun asAdvDisplay_UrsUX8A(h: Long): Long =
        AdvDisplayV.constructor_impl((((h)))) // asAdvDisplay
    fun asAdvMetric_2oBmNvk(h: Long): Long =
        AdvMetricV.constructor_impl((((h)))) // asAdvMetric
    fun asAdvNotifyLoadFailed_xX_qoMk(h: Long): Long =
        AdvNotifyLoadFailedV.constructor_impl((((h)))) // asAdvNotifyLoadFailed
    fun asAdvNotifyLoaded_InM2vAA(h: Long): Long =
        AdvNotifyLoadedV.constructor_impl((((h)))) // asAdvNotifyLoaded
    fun asAdvRecordRenderFailure_trP6t9c(h: Long): Long =
        AdvRecordRenderFailureV.constructor_impl((((h)))) // asAdvRecordRenderFailure
    fun asAdvRejected_MvhsvlQ(h: Long): Long =
        AdvRejectedV.constructor_impl((((h)))) // asAdvRejected
    fun asAdvStartLoad_nGfPQxk(h: Long): Long =
        AdvStartLoadV.constructor_impl((((h)))) // asAdvStartLoad
    fun asArbiterRequestBuilt_atd0caY(h: Long): Long =
        ArbiterRequestBuiltV.constructor_impl((((h)))) // asArbiterRequestBuilt
    fun asArbiterResponseParsed_gdZMPyU(h: Long): Long =
        ArbiterResponseParsedV.constructor_impl((((h)))) // asArbiterResponseParsed
    fun asAuAwaitInit_7qVa_aU(h: Long): Long =
        AuAwaitInitV.constructor_impl((((h)))) // asAuAwaitInit
    fun asAuBidResponseParsed_npXpbYE(h: Long): Long =
        AuBidResponseParsedV.constructor_impl((((h)))) // asAuBidResponseParsed
    fun asAuCheckWaterfallRevision_Yt6uWD8(h: Long): Long =
        AuCheckWaterfallRevisionV.constructor_impl((((h)))) // asAuCheckWaterfallRevision
    fun asAuCompleted_wHa3nYw(h: Long): Long =
        AuCompletedV.constructor_impl((((h)))) // asAuCompleted
    fun asAuCreateAdapter_gcX3Xc8(h: Long): Long =
        AuCreateAdapterV.constructor_impl((((h)))) // asAuCreateAdapter
    fun asAuDestroyAdapter_mjqUnKo(h: Long): Long =
        AuDestroyAdapterV.constructor_impl((((h)))) // asAuDestroyAdapter
    fun asAuEvaluateQuality_z5ZQvDE(h: Long): Long =
        AuEvaluateQualityV.constructor_impl((((h)))) // asAuEvaluateQuality
    fun asAuLoadAdapter_y5rb9Lk(h: Long): Long =
        AuLoadAdapterV.constructor_impl((((h)))) // asAuLoadAdapter
    fun asAuOutcomes_Vrfuuj0(h: Long): Long =
        AuOutcomesV.constructor_impl((((h)))) // asAuOutcomes
    fun asAuReportExpiry_KKX7SK8(h: Long): Long =
        AuReportExpiryV.constructor_impl((((h)))) // asAuReportExpiry
    fun asAuSessionLoadFailure_xwIEm8Q(h: Long): Long =
        AuSessionLoadFailureV.constructor_impl((((h)))) // asAuSessionLoadFailure
    fun asAuSessionLoadSuccess_fm94HvE(h: Long): Long =
        AuSessionLoadSuccessV.constructor_impl((((h)))) // asAuSessionLoadSuccess
    fun asAuSetBidOutcomes_wX6CaPY(h: Long): Long =
        AuSetBidOutcomesV.constructor_impl((((h)))) // asAuSetBidOutcomes
    fun asAuTrackAdapterLoad_BBC3Bs0(h: Long): Long =
        AuTrackAdapterLoadV.constructor_impl((((h)))) // asAuTrackAdapterLoad
    fun asAuTrackLoadSuccess__PqnDas(h: Long): Long =
        AuTrackLoadSuccessV.constructor_impl((((h)))) // asAuTrackLoadSuccess
    fun asAuTrackLoss_L7EQ0c8(h: Long): Long =
        AuTrackLossV.constructor_impl((((h)))) // asAuTrackLoss
    fun asAuTrackWaitedOnInit_Rl9BhIU(h: Long): Long =
        AuTrackWaitedOnInitV.constructor_impl((((h)))) // asAuTrackWaitedOnInit
    fun asBidRequestBuilt_ASklsas(h: Long): Long =
        BidRequestBuiltV.constructor_impl((((h)))) // asBidRequestBuilt
    fun asCacheMetric_VfgNd0o(h: Long): Long =
        CacheMetricV.constructor_impl((((h)))) // asCacheMetric
    fun asCancelTimer_n6ot1rA(h: Long): Long =
        CancelTimerV.constructor_impl((((h)))) // asCancelTimer
    fun asClearAuctionDedup_sRym33c(h: Long): Long =
        ClearAuctionDedupV.constructor_impl((((h)))) // asClearAuctionDedup
    fun asConfigEnvelopeParsed_ZNwt6Uw(h: Long): Long =
        ConfigEnvelopeParsedV.constructor_impl((((h)))) // asConfigEnvelopeParsed
    fun asConfigParsed_OzM_x18(h: Long): Long =
        ConfigParsedV.constructor_impl((((h)))) // asConfigParsed
    fun asConfigureEventRetry_VNXn1Bk(h: Long): Long =
        ConfigureEventRetryV.constructor_impl((((h)))) // asConfigureEventRetry
    fun asCoordAdopted_Xq5uYCQ(h: Long): Long =
        CoordAdoptedV.constructor_impl((((h)))) // asCoordAdopted
    fun asCoordDepositResult_1Xkz_F8(h: Long): Long =
        CoordDepositResultV.constructor_impl((((h)))) // asCoordDepositResult
    fun asCoordLoadAdmitted_tjYB_JM(h: Long): Long =
        CoordLoadAdmittedV.constructor_impl((((h)))) // asCoordLoadAdmitted
    fun asCoordLoadRejected_SQ9dDJU(h: Long): Long =
        CoordLoadRejectedV.constructor_impl((((h)))) // asCoordLoadRejected
    fun asCoordStatsReply_lBbQ_CI(h: Long): Long =
        CoordStatsReplyV.constructor_impl((((h)))) // asCoordStatsReply
    fun asDelegate_FJKIzpA(h: Long): Long =
        DelegateV.constructor_impl((((h)))) // asDelegate
    fun asEventPost_pnhtK78(h: Long): Long =
        EventPostV.constructor_impl((((h)))) // asEventPost
    fun asEventPostReady_RY6PN14(h: Long): Long =
        EventPostReadyV.constructor_impl((((h)))) // asEventPostReady
    fun asEventPostSettle_tbTwzJs(h: Long): Long =
        EventPostSettleV.constructor_impl((((h)))) // asEventPostSettle
    fun asFillCancelPending_nvgWgkk(h: Long): Long =
        FillCancelPendingV.constructor_impl((((h)))) // asFillCancelPending
    fun asFillDestroy_yoZrD7g(h: Long): Long =
        FillDestroyV.constructor_impl((((h)))) // asFillDestroy
    fun asFillForget_ZuARRhg(h: Long): Long =
        FillForgetV.constructor_impl((((h)))) // asFillForget
    fun asFillResumeRendering_QeriAwM(h: Long): Long =
        FillResumeRenderingV.constructor_impl((((h)))) // asFillResumeRendering
    fun asFillSuspendRendering_otFJVUM(h: Long): Long =
        FillSuspendRenderingV.constructor_impl((((h)))) // asFillSuspendRendering
    fun asFillTrackDestroyed_y2sWtsc(h: Long): Long =
        FillTrackDestroyedV.constructor_impl((((h)))) // asFillTrackDestroyed
    fun asFsAdoptExpired_1p6cx18(h: Long): Long =
        FsAdoptExpiredV.constructor_impl((((h)))) // asFsAdoptExpired
    fun asFsAdoptInstall_o9_3vU0(h: Long): Long =
        FsAdoptInstallV.constructor_impl((((h)))) // asFsAdoptInstall
    fun asFsAdoptNotReady_4pIJ4Fc(h: Long): Long =
        FsAdoptNotReadyV.constructor_impl((((h)))) // asFsAdoptNotReady
    fun asFsAdoptTypeMismatch_g0P7Zlk(h: Long): Long =
        FsAdoptTypeMismatchV.constructor_impl((((h)))) // asFsAdoptTypeMismatch
    fun asFsClicked_GnrO0w8(h: Long): Long =
        FsClickedV.constructor_impl((((h)))) // asFsClicked
    fun asFsDestroyPost_MoNIyGA(h: Long): Long =
        FsDestroyPostV.constructor_impl((((h)))) // asFsDestroyPost
    fun asFsDestroyPre_egB1WRM(h: Long): Long =
        FsDestroyPreV.constructor_impl((((h)))) // asFsDestroyPre
    fun asFsDiscardCached_s3kJeHc(h: Long): Long =
        FsDiscardCachedV.constructor_impl((((h)))) // asFsDiscardCached
    fun asFsDisplayed_8yMqps4(h: Long): Long =
        FsDisplayedV.constructor_impl((((h)))) // asFsDisplayed
    fun asFsDrainQueued_gGZw2Bo(h: Long): Long =
        FsDrainQueuedV.constructor_impl((((h)))) // asFsDrainQueued
    fun asFsEndShow_VC9zddo(h: Long): Long =
        FsEndShowV.constructor_impl((((h)))) // asFsEndShow
    fun asFsFreshLoad_jgE5uwE(h: Long): Long =
        FsFreshLoadV.constructor_impl((((h)))) // asFsFreshLoad
    fun asFsHidden_9ZR92Rw(h: Long): Long =
        FsHiddenV.constructor_impl((((h)))) // asFsHidden
    fun asFsLoadExpiredOnArrival_Eoza_I4(h: Long): Long =
        FsLoadExpiredOnArrivalV.constructor_impl((((h)))) // asFsLoadExpiredOnArrival
    fun asFsLoadFailed_Uh85l8c(h: Long): Long =
        FsLoadFailedV.constructor_impl((((h)))) // asFsLoadFailed
    fun asFsLoadInstall_cqfkFrU(h: Long): Long =
        FsLoadInstallV.constructor_impl((((h)))) // asFsLoadInstall
    fun asFsLoadQueued_gC6eGQ0(h: Long): Long =
        FsLoadQueuedV.constructor_impl((((h)))) // asFsLoadQueued
    fun asFsLoadRejectedInflight_KOfX2_o(h: Long): Long =
        FsLoadRejectedInflightV.constructor_impl((((h)))) // asFsLoadRejectedInflight
    fun asFsLoadServedCached_H4DlLE8(h: Long): Long =
        FsLoadServedCachedV.constructor_impl((((h)))) // asFsLoadServedCached
    fun asFsLoadedExpired_LqgsANQ(h: Long): Long =
        FsLoadedExpiredV.constructor_impl((((h)))) // asFsLoadedExpired
    fun asFsRejectOverCap_8XTGVfQ(h: Long): Long =
        FsRejectOverCapV.constructor_impl((((h)))) // asFsRejectOverCap
    fun asFsReleaseLoaded_2Vqlp1k(h: Long): Long =
        FsReleaseLoadedV.constructor_impl((((h)))) // asFsReleaseLoaded
    fun asFsRevenuePaid_SAaKqf0(h: Long): Long =
        FsRevenuePaidV.constructor_impl((((h)))) // asFsRevenuePaid
    fun asFsRevokeDuringShow_J1TIeck(h: Long): Long =
        FsRevokeDuringShowV.constructor_impl((((h)))) // asFsRevokeDuringShow
    fun asFsShowAlreadyShowing_as8jVBw(h: Long): Long =
        FsShowAlreadyShowingV.constructor_impl((((h)))) // asFsShowAlreadyShowing
    fun asFsShowError_aj8iKkY(h: Long): Long =
        FsShowErrorV.constructor_impl((((h)))) // asFsShowError
    fun asFsShowExpired_vUr7Tao(h: Long): Long =
        FsShowExpiredV.constructor_impl((((h)))) // asFsShowExpired
    fun asFsShowNotReady_rzfNFqI(h: Long): Long =
        FsShowNotReadyV.constructor_impl((((h)))) // asFsShowNotReady
}
