package io.cloudx.sdk.internal.rustcore.wire

/**
 * Each getter reads one field of a record at handle p. The method suffix picks the record layout,
 * so two getters with the same field name can read different slots.
 */
abstract class FlatReads {

    /**
     * Any nonzero value reads true, not just 1.
     */
    fun getCloseMetric_s0J0mgw(p: Long): Boolean = cs(p, 2) != 0L

    fun getCloudxRendered_K5TLwKw(p: Long): Boolean = ss(p, 10) != 0L

    /**
     * toInt keeps only the low 32 bits of the slot, so 0x1_0000_0005 reads as 5.
     */
    fun getCode_dMDpNXQ(p: Long): Int = ss(p, 0).toInt()

    /**
     * The slot holds the raw IEEE-754 bits of the double, not a converted number. For example,
     * 0x3FF0000000000000 reads as 1.0.
     */
    fun getCommitRate_xzCZlkk(p: Long): Double = Double.fromBits(cs(p, 5))

    fun getCommitRateFloorPct_Eeyvq6A(p: Long): Int = ss(p, 2).toInt()

    fun getCommitted_ataZqlY(p: Long): Int = ss(p, 3).toInt()

    fun getConfigId_4_LOWUE(p: Long): Int = cs(p, 2).toInt()

    fun getConfigId_OmXHGjA(p: Long): Int = ss(p, 0).toInt()

    /**
     * A zero slot means the optional token is absent, and tokText then gets 0L. Any nonzero slot
     * is resolved through boxed(p, slot) first.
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

    fun getConfigPayload_fL1kzZI(p: Long): String {
        val slot = co(p, 8)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getConfigPayload_ta8m8WA(p: Long): String {
        val slot = ss(p, 9)
        return tokText(if (slot != 0L) boxed(p, slot) else 0L)
    }

    /**
     * Returns the raw token handle instead of its text: 0L when absent, otherwise the boxed value.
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

    fun getCtx_VcarrKY(p: Long): AuctionCtxV = AuctionCtxV(child(p, ss(p, 0)))

    fun getCustomData_ta8m8WA(p: Long): String = str(ss(p, 6))

    fun getD_exk0OF8(p: Long): Double = Double.fromBits(ss(p, 4))

    fun getDealId_K5TLwKw(p: Long): String = str(ss(p, 17))

    fun getDec_92nXDyg(p: Long): EndCardWV = EndCardWV(child(p, ss(p, 6)))

    fun getDelayMs_1uc51Sk(p: Long): Long = cs(p, 2)

    fun getDelayMs_5h0QFOQ(p: Long): Long = cs(p, 2)

    fun getDeliverHidden_KMT1uCE(p: Long): Boolean = cs(p, 1) != 0L

    fun getDeliverHidden_s0J0mgw(p: Long): Boolean = cs(p, 3) != 0L

    fun getDeposited_Ej1482Q(p: Long): Boolean = cs(p, 1) != 0L

    fun getDeviceCarrier_QWrsMCM(p: Long): String = str(ss(p, 16))

    /**
     * An absent optional reads as 0, so it cannot be told apart from a stored 0. Callers needing
     * that difference must check a matching Has flag, where the record has one.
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
     * The test is inverted compared with the other optionals, but the rule is the same: a zero
     * slot reads false, and otherwise the boxed value decides.
     */
    fun getDoNotSell_W8LJ4n8(p: Long): Boolean {
        val slot = cs(p, 3)
        return (if (slot == 0L) 0L else boxed(p, slot)) != 0L
    }

    fun getDoNotSellSource_W8LJ4n8(p: Long): PrivacySource = enum_(privacySourceValues, cs(p, 4))

    fun getDurationMs_Fafg42U(p: Long): Long = cs(p, 3)

    /**
     * An absent duration reads as 0 ms.
     */
    fun getDurationMs__RlOq0I(p: Long): Long {
        val slot = co(p, 2)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getElapsedMs_PbVrkQQ(p: Long): Long = ss(p, 1)

    fun getEndpointUrl_HvaGiwU(p: Long): String = str(ss(p, 0))

    fun getError_A_PduxE(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 1)))

    fun getError_A3tpxSM(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 2)))

    fun getError_L3NiPIA(p: Long): ErrorInfoV = ErrorInfoV(child(p, cs(p, 2)))

    fun getError_YKFcfzU(p: Long): AuErrV = AuErrV(child(p, co(p, 4)))

    fun getError_fiVk_nU(p: Long): String = str(ss(p, 10))

    fun getError_iKuElQw(p: Long): ErrorInfoV = ErrorInfoV(child(p, co(p, 3)))

    fun getError_kli0hSs(p: Long): String = str(cs(p, 2))

    fun getError_qutLyeg(p: Long): AuErrV = AuErrV(child(p, co(p, 3)))

    fun getError_seO3O7w(p: Long): AuErrV = AuErrV(child(p, co(p, 4)))

    fun getError_ydYFNj0(p: Long): ErrorInfoV = ErrorInfoV(child(p, co(p, 3)))

    fun getErrorCode_E_bzBkg(p: Long): Int = cs(p, 2).toInt()

    fun getErrorCode_LBDsHLw(p: Long): Int {
        val slot = co(p, 3)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getErrorCode_R_Lp6Vs(p: Long): Int = ss(p, 3).toInt()

    fun getEventJson_HvaGiwU(p: Long): String = str(ss(p, 1))

    fun getExpSeconds_K5TLwKw(p: Long): Long {
        val slot = ss(p, 6)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getExpiredUnused_ataZqlY(p: Long): Int = ss(p, 4).toInt()

    // List sizes live in the upper 32 bits of the slot.
    fun getExtrasSize_cEW9pDI(p: Long): Int = (ss(p, 3) ushr 32).toInt()

    /**
     * The size sits in the upper 32 bits, as in the other list sizes. For example, slot
     * 0x0000000300000010 gives 3. The low half is not part of the size.
     */
    fun getExtrasSize_qMoB6kc(p: Long): Int = (cs(p, 5) ushr 32).toInt()

    fun getFBool_TeVfww0(p: Long): Boolean = ss(p, 0) != 0L

    fun getFBytes_TeVfww0(p: Long): ByteArray = bytes(ss(p, 8))

    fun getFClosed_TeVfww0(p: Long): AdType = enum_(adTypeValues, ss(p, 9))

    fun getFF64_TeVfww0(p: Long): Double = Double.fromBits(ss(p, 6))

    fun getFI32_TeVfww0(p: Long): Int = ss(p, 4).toInt()

    fun getFI64_TeVfww0(p: Long): Long = ss(p, 5)

    /**
     * ushr, not shr, so a set top bit cannot sign-extend into a negative size.
     */
    fun getFListOpenSize_TeVfww0(p: Long): Int = (ss(p, 20) ushr 32).toInt()

    fun getFListSize_TeVfww0(p: Long): Int = (ss(p, 17) ushr 32).toInt()

    fun getFListStrSize_TeVfww0(p: Long): Int = (ss(p, 18) ushr 32).toInt()

    fun getFListStructSize_TeVfww0(p: Long): Int = (ss(p, 19) ushr 32).toInt()

    fun getFOpenKnown_TeVfww0(p: Long): String = open(ProbeKindCodes.known, ss(p, 10))

    fun getFOpenUnknown_TeVfww0(p: Long): String = open(ProbeKindCodes.known, ss(p, 11))

    /**
     * An absent optional passes 0L to enum_, so it yields whatever enum_ maps 0 to rather than a
     * distinct "none".
     */
    fun getFOptEnum_TeVfww0(p: Long): AdType {
        val values = adTypeValues
        val slot = ss(p, 15)
        return enum_(values, if (slot != 0L) boxed(p, slot) else 0L)
    }

    fun getFOptListNoneSize_TeVfww0(p: Long): Int = (ss(p, 22) ushr 32).toInt()

    fun getFOptListSize_TeVfww0(p: Long): Int = (ss(p, 21) ushr 32).toInt()

    /**
     * Unlike the Int optionals, the full 64-bit boxed value is returned without truncation.
     */
    fun getFOptNone_TeVfww0(p: Long): Long {
        val slot = ss(p, 14)
        return if (slot != 0L) boxed(p, slot) else 0L
    }

    fun getFOptSome_TeVfww0(p: Long): String = str(ss(p, 13))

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
     * Same slot as getFTokRef_TeVfww0. This one returns the token's text; the Ref form returns the
     * handle.
     */
    fun getFTok_TeVfww0(p: Long): String = tokText(ss(p, 23))

    fun getFTokRef_TeVfww0(p: Long): Long = ss(p, 23)

    fun getFU16_TeVfww0(p: Long): Int = ss(p, 2).toInt()

    fun getFU32_TeVfww0(p: Long): Int = ss(p, 3).toInt()

    fun getFU8_TeVfww0(p: Long): Int = ss(p, 1).toInt()

    fun getFailuresSize_yBBGsQA(p: Long): Int = (ss(p, 4) ushr 32).toInt()

    fun getFillId__3AjOTE(p: Long): Int = cs(p, 1).toInt()

    fun getFillId__53eoyI(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_0vR6BTw(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_4OnHHVE(p: Long): Int = cs(p, 1).toInt()

    fun getFillId_7DpnzsE(p: Long): Int = ss(p, 0).toInt()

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

    /**
     * The same slot index holds an optional here, while most getFillId variants read it directly.
     */
    fun getFillId_xzCZlkk(p: Long): Int {
        val slot = cs(p, 2)
        return (if (slot != 0L) boxed(p, slot) else 0L).toInt()
    }

    fun getFillId_yAMJ4sY(p: Long): Int = cs(p, 1).toInt()

    /**
     * An absent floor passes 0L to fromBits and reads as +0.0, the same as an explicit zero floor.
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

    fun getHasAdRevenue_fiVk_nU(p: Long): Boolean = ss(p, 11) != 0L

    fun getHasAdTypeUnknown_Eeyvq6A(p: Long): Boolean = ss(p, 5) != 0L

    /**
     * Has flags report presence separately, because absent optional values read as 0, empty or
     * false.
     */
    fun getHasAdUnitDataJson_fL1kzZI(p: Long): Boolean = cs(p, 3) != 0L

    fun getHasAdUnitId_cEW9pDI(p: Long): Boolean = ss(p, 5) != 0L

    fun getHasAdUnitName_fL1kzZI(p: Long): Boolean = co(p, 9) != 0L

    fun getHasAdUnitName_ta8m8WA(p: Long): Boolean = ss(p, 4) != 0L

    fun getHasAdUnitType_ta8m8WA(p: Long): Boolean = ss(p, 3) != 0L

    fun getHasAdapterApiVersion_QWrsMCM(p: Long): Boolean = ss(p, 19) != 0L
}
