package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Collects one bid token for [network]. Without an installed collector (or a provider for
 * [network]) fails with `ADAPTER_NOT_INITIALIZED` ("not wired yet") rather than throwing.
 */
internal suspend fun collectBidToken(
    seam: BidTokenWiringSeam,
    network: AdNetwork,
    format: CloudXAdFormat,
    placementId: String,
): CXResult<Bundle> {
    val provider = seam.providers[network]
    // Read once into a local so the null check and the call see the same collector.
    val collector = seam.collector
    // Either one missing gives a failure result instead of throwing.
    if (provider == null || collector == null) {
        return CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure("Bid token collection not wired yet for $network")
    }
    return collector.collectOne(
        network,
        provider,
        placementId,
        format,
        null,
    )
}
