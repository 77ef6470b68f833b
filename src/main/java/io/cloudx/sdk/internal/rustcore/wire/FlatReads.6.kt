package io.cloudx.sdk.internal.rustcore.wire

// Typed getters that read fields of flat wire records through the slot helpers.
// Members used here that are declared in other parts of FlatReads:
//   protected abstract fun at(pos: Long): Int
//   protected fun boxed(pos: Long, slot: Long): Long
//   protected fun child(pos: Long, slot: Long): Long
//   protected fun co(pos: Long, k: Int): Long
//   protected fun cs(pos: Long, k: Int): Long
//   protected fun <E> enum_(values: Array<E>, slot: Long): E
//   abstract val buf: ByteBuffer
//   protected fun open(values: List<String>, slot: Long): String
//   protected fun ss(pos: Long, k: Int): Long
//   protected fun str(slot: Long): String
//   protected fun tokText(slot: Long): String
public abstract class FlatReads {
  /**
   * The suffix after the underscore selects a record layout, and slot numbers only mean something
   * within it: slot 0 here and slot 0 in getHasStoredBid are different fields. Nothing checks that
   * a handle points at the matching layout, so a wrong suffix silently reads another field. Plain
   * flags are true for any nonzero slot value.
   */
  public fun getHasReward_fiVk_nU(handle: Long): Boolean = ss(handle, 9) != 0L
  public fun getHasRound_KGu4O4o(handle: Long): Boolean = ss(handle, 1) != 0L
  public fun getHasRung_LBDsHLw(handle: Long): Boolean = co(handle, 2) != 0L
  public fun getHasS_exk0OF8(handle: Long): Boolean = ss(handle, 2) != 0L
  public fun getHasScreenScale_QWrsMCM(handle: Long): Boolean = ss(handle, 15) != 0L
  public fun getHasSdkSpliceAt_NyV1hCI(handle: Long): Boolean = co(handle, 4) != 0L
  public fun getHasSeat_0gT3mto(handle: Long): Boolean = ss(handle, 0) != 0L
  public fun getHasSkipEvent_AZom1Lk(handle: Long): Boolean = ss(handle, 6) != 0L
  public fun getHasStoredBid_9m3JWKo(handle: Long): Boolean = ss(handle, 0) != 0L
  public fun getHasText_5Bwx_B8(handle: Long): Boolean = co(handle, 1) != 0L
  public fun getHasTimeoutMs_R_Lp6Vs(handle: Long): Boolean = ss(handle, 4) != 0L
  public fun getHasToken_ZFwcPP4(handle: Long): Boolean = cs(handle, 3) != 0L
  /**
   * For an optional value, a slot of 0 means absent; any other slot is a reference handed to
   * boxed. Absent and a boxed zero both read as false, so this cannot tell "not set" from "set to
   * false".
   */
  public fun getHasUserConsent_W8LJ4n8(handle: Long): Boolean {
    val raw = cs(handle, 1)
    return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
  }
  /**
   * Despite the Has prefix, this returns an enum rather than a flag, mapping the slot through
   * privacySourceValues with enum_.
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
  public fun getHeldSince__Ub0G7g(handle: Long): LatchV = LatchV(child(handle, ss(handle, 4)))
  public fun getId_K5TLwKw(handle: Long): String = str(ss(handle, 12))
  public fun getImpId_A_4bjTs(handle: Long): String = str(ss(handle, 0))
  public fun getImpLink_AZom1Lk(handle: Long): String = str(ss(handle, 4))
  public fun getImpression_fiVk_nU(handle: Long): String = str(ss(handle, 7))
  public fun getInFlight_7DpnzsE(handle: Long): Boolean = ss(handle, 7) != 0L
  public fun getInFlight_xzCZlkk(handle: Long): Boolean = cs(handle, 4) != 0L
  public fun getInfo_ZDEEwc4(handle: Long): ErrorInfoV = ErrorInfoV(child(handle, ss(handle, 1)))
  public fun getInit_fiVk_nU(handle: Long): String = str(ss(handle, 0))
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
  public fun getKind_763OeCU(handle: Long): AdvLoadKind = enum_(advLoadKindValues, cs(handle, 2))
  // The command kind is an unsigned 16-bit code at the record start.
  public fun getKind_Jz_Kcmc(handle: Long): CmdKind = CmdKind.of(buf.getShort(at(handle)).toInt() and 0xffff)
  public fun getKind__RlOq0I(handle: Long): AdvMetricKind = enum_(advMetricKindValues, cs(handle, 1))
  public fun getKind_cEW9pDI(handle: Long): ArbKind = enum_(arbKindValues, ss(handle, 4))
  public fun getKind_exk0OF8(handle: Long): ExtraKind = enum_(extraKindValues, ss(handle, 1))
  public fun getKind_xzCZlkk(handle: Long): CacheMetricKind = enum_(cacheMetricKindValues, cs(handle, 1))
  public fun getKnown_LtbAHYs(handle: Long): Boolean = ss(handle, 2) != 0L
  /**
   * The boxed Long carries raw IEEE 754 bits. Bits 0x3FF8000000000000 decode to 1.5. When the
   * value is absent, zero bits decode to +0.0, so absence looks the same as a stored 0.0.
   */
  public fun getLastEcpm_cEW9pDI(handle: Long): Double {
    val raw = ss(handle, 17)
    return Double.fromBits(if (raw != 0L) boxed(handle, raw) else 0L)
  }
  public fun getLastPrecision_cEW9pDI(handle: Long): String = str(ss(handle, 18))
  /**
   * Absent reads as 0, the same as a stored age of 0 ms.
   */
  public fun getLastSuccessAgeMs_yBBGsQA(handle: Long): Long {
    val raw = ss(handle, 1)
    return if (raw != 0L) boxed(handle, raw) else 0L
  }
  public fun getLatencyMs_E_bzBkg(handle: Long): Long = cs(handle, 3)
  public fun getLatencyMs_R_Lp6Vs(handle: Long): Long = ss(handle, 2)
  public fun getLineItemId_KGu4O4o(handle: Long): String = str(ss(handle, 2))
  public fun getLoadFailures_yBBGsQA(handle: Long): Int = ss(handle, 2).toInt()
  /**
   * toInt keeps only the low 32 bits of the slot, and higher bits are dropped without error. The
   * other LoadId getters behave the same way.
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
  /**
   * The absent check comes first, and only then is the boxed Long narrowed to Int, so out-of-range
   * values wrap instead of failing.
   */
  public fun getMaxHeight_bbgjMMM(handle: Long): Int {
    val raw = ss(handle, 1)
    return (if (raw != 0L) boxed(handle, raw) else 0L).toInt()
  }
  public fun getMaxPendingBytes_cTYD0Ag(handle: Long): Long = cs(handle, 3)
  public fun getMaxQueue_JRSVcWs(handle: Long): Int = ss(handle, 1).toInt()
  public fun getMaxRetries_cTYD0Ag(handle: Long): Int = cs(handle, 1).toInt()
  public fun getMediatorAttempt_fiVk_nU(handle: Long): String = str(ss(handle, 5))
  public fun getMediatorAttemptPayload__XYXN20(handle: Long): String = tokText(ss(handle, 3))
  /**
   * When the value is absent, 0 is passed to tokText in place of a boxed reference, so what
   * tokText returns for 0 decides what callers see.
   */
  public fun getMediatorAttemptPayload_fL1kzZI(handle: Long): String {
    val raw = co(handle, 7)
    return tokText(if (raw != 0L) boxed(handle, raw) else 0L)
  }
  public fun getMediatorAttemptPayload_o_WKg8A(handle: Long): String {
    val raw = cs(handle, 4)
    return tokText(if (raw != 0L) boxed(handle, raw) else 0L)
  }
  public fun getMediatorAttemptPayloadRef__XYXN20(handle: Long): Long = ss(handle, 3)
  /**
   * This returns the same reference that the matching payload getter feeds to tokText, or 0 when
   * absent, for callers that need the reference itself rather than its text.
   */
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
   * Method timings follow the optional pattern: a 0 slot means not recorded, which reads the same
   * as 0 ms.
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
  public fun getMtype_K5TLwKw(handle: Long): Int {
    val raw = ss(handle, 19)
    return (if (raw != 0L) boxed(handle, raw) else 0L).toInt()
  }
  public fun getMtypeInvalid_K5TLwKw(handle: Long): Boolean = ss(handle, 20) != 0L
  public fun getMutedByDefault_ujKAlso(handle: Long): Boolean {
    val raw = ss(handle, 2)
    return (if (raw == 0L) 0L else boxed(handle, raw)) != 0L
  }
  public fun getN_exk0OF8(handle: Long): Long = ss(handle, 3)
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
  /**
   * As with the names size, only the high 32 bits count. For example, slot 0x0000000500000000
   * gives 5.
   */
  public fun getNonbidsSize_0gT3mto(handle: Long): Int = (ss(handle, 1) ushr 32).toInt()
  public fun getNotifyQuality_9x_I4hM(handle: Long): Boolean = cs(handle, 3) != 0L
  public fun getNuid_5F4lO6w(handle: Long): String = str(ss(handle, 0))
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
  public fun getOrchestrationId_ZFwcPP4(handle: Long): String = str(cs(handle, 2))
  public fun getOrchestrationId_fL1kzZI(handle: Long): String = str(cs(handle, 6))
  public fun getOrchestrationId_o_WKg8A(handle: Long): String = str(cs(handle, 3))
  public fun getOrchestrationId_ta8m8WA(handle: Long): String = str(ss(handle, 2))
  public fun getOrchestrationStart_fiVk_nU(handle: Long): String = str(ss(handle, 4))
  public fun getOrchestratorSelection_fiVk_nU(handle: Long): String = str(ss(handle, 6))
  public fun getOrientation_ujKAlso(handle: Long): String = str(ss(handle, 5))
  public fun getOrigin_l0KR9Kw(handle: Long): OrchOrigin = enum_(orchOriginValues, cs(handle, 3))
  public fun getOsVersion_QWrsMCM(handle: Long): String = str(ss(handle, 7))
  public fun getOutcome_8VaX2LI(handle: Long): TelemetryOutcome = enum_(telemetryOutcomeValues, ss(handle, 1))
  public fun getOutcome_glCv754(handle: Long): AuOutcome = enum_(auOutcomeValues, ss(handle, 1))
  public fun getOutcomesSize_PDUc7mg(handle: Long): Int = (cs(handle, 2) ushr 32).toInt()
}
