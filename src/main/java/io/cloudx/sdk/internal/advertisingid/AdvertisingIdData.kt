package io.cloudx.sdk.internal.advertisingid

/** The advertising id (zeroed when unknown or when the user limits ad tracking) and the LAT flag. */
internal data class AdvertisingIdData(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)
