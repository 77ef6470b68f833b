package io.cloudx.sdk.internal.rustcore.wire

// Typed field getters that read flat wire data by slot. A "...Size" getter takes the element
// count from the upper 32 bits of its slot; an optional field reads 0 when its slot is 0 and
// otherwise reads the boxed value the slot points at.
public abstract class FlatReads {

    /**
     * The count sits in the upper 32 bits, so the lower half is ignored here. ushr shifts in
     * zeros, so a high half such as 0x8000_0000 gives Int.MIN_VALUE only through toInt(), not
     * through sign extension. For example, slot 0x0000_0003_0000_0010 gives 3.
     */
    public fun getOutcomesSize_XKH0wYw(p: Long): Int = (cs(p, 1) ushr 32).toInt()

    /**
     * Any nonzero slot value reads as true.
     */
    public fun getParkedExpired_UQugUNg(p: Long): Boolean = ss(p, 2) != 0L

    /**
     * An absent slot and a boxed zero both read false. Any nonzero boxed value reads true, not
     * only 1.
     */
    public fun getParkedNotReady_UQugUNg(p: Long): Boolean { val slot = ss(p, 6); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    public fun getParkedNotReadyExternal_UQugUNg(p: Long): Boolean { val slot = ss(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)) != 0L }

    public fun getParkedTypeOk_UQugUNg(p: Long): Boolean = ss(p, 3) != 0L

    /**
     * The nested record is reached through a co slot and wrapped without being read, so its fields
     * are only decoded when the wrapper's getters are called.
     */
    public fun getParsed_2doPOzI(p: Long): ConfigParsedWV = ConfigParsedWV(child(p, co(p, 6)))

    public fun getParticipantsSize_kli0hSs(p: Long): Int = (cs(p, 9) ushr 32).toInt()

    public fun getPartnerName_cEW9pDI(p: Long): String = str(ss(p, 15))

    /**
     * toInt() keeps the low 32 bits of the slot, so any upper bits set in the slot are dropped.
     */
    public fun getPermitId_QOfUY_w(p: Long): Int = cs(p, 1).toInt()

    public fun getPermitId_o9se_R8(p: Long): Int = cs(p, 1).toInt()

    public fun getPersist_y3rfs48(p: Long): Boolean = cs(p, 2) != 0L

    /**
     * The count comes from a co slot, not a cs slot, but the upper-32-bit rule is the same.
     */
    public fun getPersistLinesSize_NyV1hCI(p: Long): Int = (co(p, 5) ushr 32).toInt()

    public fun getPlacement_ta8m8WA(p: Long): String = str(ss(p, 5))

    public fun getPlatform_cEW9pDI(p: Long): String = str(ss(p, 1))

    public fun getPlatform_qMoB6kc(p: Long): String = str(cs(p, 2))

    public fun getPlatformName_cEW9pDI(p: Long): String = str(ss(p, 2))

    public fun getPlatformName_qMoB6kc(p: Long): String = str(cs(p, 3))

    public fun getPlayerConfig_cmbOsGI(p: Long): PlayerConfigWV = PlayerConfigWV(child(p, ss(p, 16)))

    public fun getPluginVersion_QWrsMCM(p: Long): String = str(ss(p, 5))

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
     * An absent price reads as Double.fromBits(0L), which is +0.0. A caller cannot tell "no price"
     * from a stored zero price.
     */
    public fun getPrice_cEW9pDI(p: Long): Double { val slot = ss(p, 14); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getPriceUsd_l0KR9Kw(p: Long): Double { val slot = co(p, 4); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getQueuedFailed_pLgX5V8(p: Long): Boolean = cs(p, 2) != 0L

    public fun getRank_K5TLwKw(p: Long): Int = ss(p, 5).toInt()

    public fun getRank_KGu4O4o(p: Long): Int = ss(p, 0).toInt()

    /**
     * This is a plain slot, so its 64 bits are the double itself. The optional doubles above
     * instead treat the slot as a pointer to the boxed value.
     */
    public fun getRate_A_j3qE8(p: Long): Double = Double.fromBits(ss(p, 1))

    public fun getRatesSize_JRSVcWs(p: Long): Int = (ss(p, 3) ushr 32).toInt()

    public fun getRawJson_OmXHGjA(p: Long): ByteArray = bytes(ss(p, 2))

    public fun getReason_W_qBU1U(p: Long): TelemetryLoss = enum_(telemetryLossValues, cs(p, 3))

    public fun getReason_WfH0zPY(p: Long): OrchRelease = enum_(orchReleaseValues, cs(p, 2))

    /**
     * An absent slot passes 0 to enum_, so a missing reason decodes the same as a stored value of
     * 0.
     */
    public fun getReason__RlOq0I(p: Long): AdvPauseReason { val slot = co(p, 3); return enum_(advPauseReasonValues, if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getReason_cL0mBjc(p: Long): DestroyReason = enum_(destroyReasonValues, cs(p, 2))

    public fun getReason_m5NCXc8(p: Long): AdvRelease = enum_(advReleaseValues, cs(p, 2))

    public fun getReason_xzCZlkk(p: Long): String = str(cs(p, 3))

    public fun getReason_zp8m5Ow(p: Long): AdvReject = enum_(advRejectValues, cs(p, 1))

    public fun getRefId_Kv_EpvY(p: Long): Int = cs(p, 2).toInt()

    /**
     * The returned Long is the whole boxed value, not truncated. Absence reads 0L,
     * indistinguishable from a stored 0 ms.
     */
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
     * The boxed Long is narrowed by toInt(), which keeps only the low 32 bits. A boxed
     * 0x1_0000_0005 reads as 5, and an absent slot reads 0.
     */
    public fun getRevisionAlgorithm_0RXC_kk(p: Long): Int { val slot = co(p, 5); return (if (slot == 0L) 0L else boxed(p, slot)).toInt() }

    public fun getRevisionHash_0RXC_kk(p: Long): String = str(co(p, 4))

    public fun getRevisionVersion_0RXC_kk(p: Long): Long = cs(p, 3)

    public fun getReward_fiVk_nU(p: Long): String = str(ss(p, 9))

    public fun getRound_KGu4O4o(p: Long): String = str(ss(p, 1))

    public fun getRunId_SliCbVU(p: Long): Int = cs(p, 1).toInt()

    public fun getRunId_kXqvVjw(p: Long): Int = cs(p, 1).toInt()

    public fun getRung_3SGZ1T0(p: Long): InitRung = enum_(initRungValues, cs(p, 1))

    /**
     * This is the optional form of the rung, so absence decodes like a stored 0. The getters on
     * either side read the rung directly and have no absent case.
     */
    public fun getRung_LBDsHLw(p: Long): InitRung { val slot = co(p, 2); return enum_(initRungValues, if (slot == 0L) 0L else boxed(p, slot)) }

    public fun getRung_MKeyxGM(p: Long): InitRung = enum_(initRungValues, cs(p, 1))

    public fun getS_exk0OF8(p: Long): String = str(ss(p, 2))

    public fun getSampleRate_DQl5GoI(p: Long): Double = Double.fromBits(ss(p, 1))

    public fun getSampleRate_JRSVcWs(p: Long): Double = Double.fromBits(ss(p, 2))

    public fun getScreenScale_QWrsMCM(p: Long): Double { val slot = ss(p, 15); return Double.fromBits(if (slot == 0L) 0L else boxed(p, slot)) }

    /**
     * This record keeps the splice point as an optional boxed value read through co. The plain
     * getter below reads it straight from cs, so each getter must match its own layout.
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

    /**
     * The full 64-bit slot is returned with no narrowing, unlike the Int getters that call
     * toInt().
     */
    public fun getSessionStartTime_5F4lO6w(p: Long): Long = ss(p, 3)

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

    public fun getSource_7DpnzsE(p: Long): FillSource = enum_(fillSourceValues, ss(p, 3))

    public fun getSource_NCkD4W4(p: Long): ExpirySource = enum_(expirySourceValues, cs(p, 2))

    public fun getSource_vuMEwEM(p: Long): ExpirySource = enum_(expirySourceValues, cs(p, 2))

    public fun getSpanLen_K5TLwKw(p: Long): Int = ss(p, 2).toInt()

    public fun getSpanStart_K5TLwKw(p: Long): Int = ss(p, 1).toInt()

    public fun getStage_R_Lp6Vs(p: Long): AuStage = enum_(auStageValues, ss(p, 1))

    public fun getStats_nQjK8tc(p: Long): CoordStatsV = CoordStatsV(child(p, cs(p, 1)))

    public fun getStatusCode_A_4bjTs(p: Long): Int = ss(p, 1).toInt()

    public fun getStops_LtbAHYs(p: Long): Long = ss(p, 1)

    /**
     * Absence and a stored 0 both give 0. Only the low 32 bits of a present value survive.
     */
    public fun getStoredBid_9m3JWKo(p: Long): Int { val slot = ss(p, 0); return (if (slot == 0L) 0L else boxed(p, slot)).toInt() }

    protected abstract val tailAt: Int

    /**
     * Every Target getter in this class reads cs slot 0. Their results can differ only through
     * what cs returns for each record.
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

    public fun getTarget_Jz_Kcmc(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_KMT1uCE(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_KYETy2o(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_Kv_EpvY(p: Long): Int = cs(p, 0).toInt()

    public fun getTarget_LBDsHLw(p: Long): Int = cs(p, 0).toInt()

}
