package io.cloudx.sdk.internal.privacy

/** Privacy flags the publisher set in code; null when not set. Cleared on deinitialize. */
internal object ManualPrivacyState {
    @Volatile
    var hasUserConsent: Boolean? = null

    @Volatile
    var isAgeRestrictedUser: Boolean? = null

    @Volatile
    var isDoNotSell: Boolean? = null

    fun clear() {
        hasUserConsent = null
        isAgeRestrictedUser = null
        isDoNotSell = null
    }
}
