package io.cloudx.sdk.internal.rustcore.wire

// Presence checks: each reports whether the given slot of the record at ptr is set (non-zero).
abstract class FlatReads {

    @Suppress("FunctionName")
    fun getHasAdapterExtras_K5TLwKw(ptr: Long): Boolean = ss(ptr, 23) != 0L

    @Suppress("FunctionName")
    fun getHasAdmText_K5TLwKw(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasAdomain_K5TLwKw(ptr: Long): Boolean = ss(ptr, 21) != 0L

    @Suppress("FunctionName")
    fun getHasAndroidApiLevel_QWrsMCM(ptr: Long): Boolean = ss(ptr, 18) != 0L

    /**
     * This uses ss slot 2, like getHasAppBuildNumber_QWrsMCM, getHasCause_9m3JWKo,
     * getHasCtaText_AZom1Lk and several others. Only the suffix tells them apart, so for the same
     * ptr they all return the same value.
     */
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

    /**
     * This has the same field name as getHasArbiterAuctionPayload_cEW9pDI, but it reads cs slot 5
     * instead of ss slot 11. For one ptr the two read different slots and can disagree, so they
     * are not interchangeable.
     */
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

    @Suppress("FunctionName")
    fun getHasConfigPayload_4_LOWUE(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasConfigPayload_OmXHGjA(ptr: Long): Boolean = ss(ptr, 3) != 0L

    /**
     * This has the same reader and slot as getHasConfigPayload_OmXHGjA (ss slot 3), so only the
     * suffix separates the two.
     */
    @Suppress("FunctionName")
    fun getHasConfigPayload_dMDpNXQ(ptr: Long): Boolean = ss(ptr, 3) != 0L

    /**
     * Unlike the other ConfigPayload checks, this one reads through co at slot 8. A change to the
     * ss-based checks does not carry over to it.
     */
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

    /**
     * DoNotSell (cs slot 3) and ManualDoNotSell (co slot 6) are separate slots. One being set says
     * nothing about the other.
     */
    @Suppress("FunctionName")
    fun getHasDoNotSell_W8LJ4n8(ptr: Long): Boolean = cs(ptr, 3) != 0L

    /**
     * Nothing here checks ptr. The result is only meaningful when the record at ptr has this field
     * in co slot 2.
     */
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

    /**
     * The _TeVfww0 checks use ss slots 13 to 16, 21, 22 and 24. FOptNone (14) and FOptSome (13)
     * are separate slots, so each reports its own presence independently.
     */
    @Suppress("FunctionName")
    fun getHasFOptEnum_TeVfww0(ptr: Long): Boolean = ss(ptr, 15) != 0L

    @Suppress("FunctionName")
    fun getHasFOptList_TeVfww0(ptr: Long): Boolean = ss(ptr, 21) != 0L

    @Suppress("FunctionName")
    fun getHasFOptListNone_TeVfww0(ptr: Long): Boolean = ss(ptr, 22) != 0L

    @Suppress("FunctionName")
    fun getHasFOptNone_TeVfww0(ptr: Long): Boolean = ss(ptr, 14) != 0L

    @Suppress("FunctionName")
    fun getHasFOptSome_TeVfww0(ptr: Long): Boolean = ss(ptr, 13) != 0L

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
     * HasUserConsent (cs slot 1) and ManualHasUserConsent (co slot 5) are likewise separate slots.
     * Each must be checked on its own.
     */
    @Suppress("FunctionName")
    fun getHasHasUserConsent_W8LJ4n8(ptr: Long): Boolean = cs(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasImpId_A_4bjTs(ptr: Long): Boolean = ss(ptr, 0) != 0L

    @Suppress("FunctionName")
    fun getHasImpLink_AZom1Lk(ptr: Long): Boolean = ss(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasImpression_fiVk_nU(ptr: Long): Boolean = ss(ptr, 7) != 0L

    /**
     * The _fiVk_nU checks each use one ss slot from 0 through 8, plus 10 and 12. A new check with
     * this suffix on a slot already taken would mirror that other field.
     */
    @Suppress("FunctionName")
    fun getHasInit_fiVk_nU(ptr: Long): Boolean = ss(ptr, 0) != 0L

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

    /**
     * This suffix mixes readers. Malformed goes through cs at slot 2, while Parsed,
     * RevisionAlgorithm and RevisionHash go through co at 6, 5 and 4. A slot number only
     * identifies a field together with its reader.
     */
    @Suppress("FunctionName")
    fun getHasMalformed_0RXC_kk(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasManualDoNotSell_W8LJ4n8(ptr: Long): Boolean = co(ptr, 6) != 0L

    @Suppress("FunctionName")
    fun getHasManualHasUserConsent_W8LJ4n8(ptr: Long): Boolean = co(ptr, 5) != 0L

    /**
     * ManualRevenueUsd (ss slot 16) is separate from Revenue (8) and RevenuePerImpressionUsd (19).
     * Any combination of the three can be set.
     */
    @Suppress("FunctionName")
    fun getHasManualRevenueUsd_cEW9pDI(ptr: Long): Boolean = ss(ptr, 16) != 0L

    @Suppress("FunctionName")
    fun getHasMaxHeight_bbgjMMM(ptr: Long): Boolean = ss(ptr, 1) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorAttempt_fiVk_nU(ptr: Long): Boolean = ss(ptr, 5) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorAttemptPayload_fL1kzZI(ptr: Long): Boolean = co(ptr, 7) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorAttemptPayload_o_WKg8A(ptr: Long): Boolean = cs(ptr, 4) != 0L

    @Suppress("FunctionName")
    fun getHasMediatorName_ta8m8WA(ptr: Long): Boolean = ss(ptr, 7) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs__xt1Iw4(ptr: Long): Boolean = co(ptr, 2) != 0L

    /**
     * This body is identical to getHasMethodLoadMs__xt1Iw4 (co slot 2). For the same ptr both give
     * the same answer.
     */
    @Suppress("FunctionName")
    fun getHasMethodLoadMs_1YqfNws(ptr: Long): Boolean = co(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_flXQ2G0(ptr: Long): Boolean = cs(ptr, 2) != 0L

    @Suppress("FunctionName")
    fun getHasMethodLoadMs_pLgX5V8(ptr: Long): Boolean = cs(ptr, 3) != 0L

    /**
     * This body is identical to getHasMethodLoadMs_vhxMMwM (co slot 1). For the same ptr both give
     * the same answer.
     */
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
}
