/*
 * Holds the layout resource and the view ids that a native ad view binds the ad's parts to. The
 * values are fixed at construction, and the constructor is private, so a binder comes only from
 * Builder.build.
 */
package io.cloudx.sdk

/**
 * Names the layout a [CloudXNativeAdView] inflates and the ids of the views in it that take the
 * ad's parts. An id of 0 leaves that part unbound.
 */
class CloudXNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val callToActionButtonId: Int,
    val iconImageViewId: Int,
    val mediaContentViewGroupId: Int,
    val optionsContentViewGroupId: Int,
    val advertiserTextViewId: Int,
    val starRatingContentViewGroupId: Int,
) {
    /**
     * The layout resource is required up front; every part id is optional.
     */
    class Builder(private val layoutResourceId: Int) {
        /**
         * Every part id starts at 0, so a part whose setter is never called stays unbound.
         */
        private var titleTextViewId = 0
        private var bodyTextViewId = 0
        private var callToActionButtonId = 0
        private var iconImageViewId = 0
        private var mediaContentViewGroupId = 0
        private var optionsContentViewGroupId = 0
        private var advertiserTextViewId = 0
        private var starRatingContentViewGroupId = 0

        /**
         * Each setter returns the same builder for chaining, and a second call for the same part
         * replaces the first id.
         */
        fun setTitleTextViewId(id: Int): Builder = apply { titleTextViewId = id }
        fun setBodyTextViewId(id: Int): Builder = apply { bodyTextViewId = id }
        fun setCallToActionButtonId(id: Int): Builder = apply { callToActionButtonId = id }
        fun setIconImageViewId(id: Int): Builder = apply { iconImageViewId = id }
        fun setMediaContentViewGroupId(id: Int): Builder = apply { mediaContentViewGroupId = id }
        fun setOptionsContentViewGroupId(id: Int): Builder = apply { optionsContentViewGroupId = id }
        fun setAdvertiserTextViewId(id: Int): Builder = apply { advertiserTextViewId = id }
        fun setStarRatingContentViewGroupId(id: Int): Builder = apply { starRatingContentViewGroupId = id }

        /**
         * The current Int values are copied into a new binder, so setters called on the builder
         * afterwards do not change a binder already built.
         */
        fun build(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
            layoutResourceId,
            titleTextViewId,
            bodyTextViewId,
            callToActionButtonId,
            iconImageViewId,
            mediaContentViewGroupId,
            optionsContentViewGroupId,
            advertiserTextViewId,
            starRatingContentViewGroupId,
        )
    }
}
