package io.cloudx.sdk.adapter

/** Ad formats an adapter advertises in its metadata extras. */
enum class CloudXAdapterAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN;

    companion object {
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> = formats.mapTo(ArrayList()) { it.name }
    }
}
