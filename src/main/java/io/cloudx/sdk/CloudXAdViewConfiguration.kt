package io.cloudx.sdk

import io.cloudx.sdk.internal.CXLogger

/**
 * Instances come only from the builder or the companion factory. A null width means the window
 * width is used, and a null height means the network default is used.
 */
public class CloudXAdViewConfiguration private constructor(
    public val adaptiveType: AdaptiveType,
    public val adaptiveWidth: Int?,
    public val inlineMaximumHeight: Int?
) {

    public enum class AdaptiveType {
        NONE,
        INLINE
    }

    public class Builder {
        /**
         * With defaults unchanged, build() yields NONE with no width and no height override.
         */
        private var type: AdaptiveType = AdaptiveType.NONE
        private var width: Int? = null
        private var maximumHeight: Int? = null

        /**
         * Sets the adaptive type.
         *
         * @param [type] See [AdaptiveType].
         * @return Updated builder.
         */
        public fun setAdaptiveType(type: AdaptiveType): Builder =
            apply { this.type = type }

        /**
         * Sets the maximum inline adaptive ad height in Density-independent Pixels.
         *
         * The value must be greater than zero. Invalid values are rejected and the
         * network default height is used.
         *
         * @param [heightDp] Maximum allowed inline ad height in Density-independent Pixels.
         * @return Updated builder.
         */
        public fun setInlineMaximumHeight(heightDp: Int): Builder =
            apply {
                // An invalid value is logged, and it still overwrites the field below. So a later
                // non-positive call clears a height that was set validly before.
                if (heightDp <= 0) {
                    CXLogger.w(
                        TAG,
                        "Inline maximum height must be positive; ignoring $heightDp and using the network default"
                    )
                }
                maximumHeight = heightDp.takeIf { it > 0 }
            }

        /**
         * Sets the explicit width for adaptive and inline banner ads in Density-independent Pixels.
         *
         * The value must be greater than zero. Invalid values fall back to using the current
         * window width.
         *
         * @param [widthDp] Preferred ad width in Density-independent Pixels.
         * @return Updated builder.
         */
        public fun setAdaptiveWidth(widthDp: Int): Builder =
            apply {
                // Same rule as the height: a non-positive width is logged, and it also resets any
                // earlier width to null.
                if (widthDp <= 0) {
                    CXLogger.w(
                        TAG,
                        "Adaptive width must be positive; ignoring $widthDp and using the window width"
                    )
                }
                width = widthDp.takeIf { it > 0 }
            }

        /**
         * Builds a [CloudXAdViewConfiguration] instance.
         *
         * @return A new instance.
         */
        public fun build(): CloudXAdViewConfiguration =
            CloudXAdViewConfiguration(
                adaptiveType = type,
                adaptiveWidth = width,
                inlineMaximumHeight = maximumHeight
            )
    }

    public companion object {
        private const val TAG = "CloudXAdViewConfiguration"

        /**
         * Builder for [CloudXAdViewConfiguration].
         *
         * @return a new builder instance.
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
