package io.cloudx.sdk

/**
 * A publisher's check on a loaded ad before it is handed out; a [CloudXAdQualityVerdict.Blocked]
 * ad is destroyed and the next bid is tried.
 */
interface CloudXAdQualityGate {
    suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict
}

/** The loaded ad a gate judges, with its bid's markup and advertiser domains. */
class CloudXAdQualityRequest(
    val ad: CloudXAd,
    val adFormat: CloudXAdFormat,
    val adm: String,
    val adomain: List<String>,
)

sealed class CloudXAdQualityVerdict {
    object Allowed : CloudXAdQualityVerdict()

    class Blocked(val reason: String) : CloudXAdQualityVerdict()
}
