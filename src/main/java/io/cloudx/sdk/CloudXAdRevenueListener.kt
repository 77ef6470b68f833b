package io.cloudx.sdk

/** Hears, on the main thread, that an ad's impression earned its [CloudXAd.revenue]. */
interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}
