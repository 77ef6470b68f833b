package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/** One fill attempt: an adapter (or mediator) wrapped so the loader can load and release it. */
internal interface AdWrapper : CloudXDestroyable {
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>
}

/** What a load may pass down to the wrapper. */
internal data class AdWrapperLoadParams(val floorRevenuePerImpressionUsd: Double? = null)

/** A loaded fill that can be handed from one placement to another. */
internal interface TransferableFillWrapper : AdWrapper {
    val bidPayload: String
    val currentAdSnapshot: CloudXAd
    val didFireImpression: Boolean
}
