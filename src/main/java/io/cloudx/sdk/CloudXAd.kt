package io.cloudx.sdk

/** A loaded ad as the SDK reports it to the app. */
interface CloudXAd {
    val adUnitId: String
    val networkName: String
    val networkPlacement: String?
    /** Revenue of one impression, in USD. */
    val revenue: Double
    /** How [revenue] was known: the lower-case name of a [CloudXRevenuePrecision], e.g. "exact" for a bid's price. */
    val revenuePrecision: String
    val adValues: Map<String, Any?>
    /** The load plan's mediator that filled the ad ("cloudx" for the SDK's own auction); null outside a load plan. */
    val mediatorName: String? get() = null
}
