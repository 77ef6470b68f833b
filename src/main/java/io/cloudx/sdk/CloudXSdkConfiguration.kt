package io.cloudx.sdk

/** What the SDK was initialized with: the country the init server resolved for this device, if any. */
class CloudXSdkConfiguration internal constructor(
    val countryCode: String?,
)
