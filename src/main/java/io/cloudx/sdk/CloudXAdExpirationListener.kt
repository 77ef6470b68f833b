package io.cloudx.sdk

/** Hears that a loaded ad passed its bid's deadline before it was shown. */
interface CloudXAdExpirationListener {
    fun onAdExpired(ad: CloudXAd)
}
