package io.cloudx.sdk

/**
 * A banner or MREC ad view: add it to the layout, set its listener and call [loadOnce]. It then
 * shows each loaded ad and, unless auto refresh is disabled, loads the next one at the ad unit's
 * refresh rate while it is visible.
 */
interface CloudXAdView : CloudXDestroyable {
    fun setListener(listener: CloudXAdViewListener?)

    /** Loads the first ad; [autoRefreshDisabled] keeps it from being replaced by refreshes. */
    fun loadOnce(autoRefreshDisabled: Boolean)
}
