package io.cloudx.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/**
 * Convenience container that wires rendering a native ad into common layout views.
 *
 * Inflates the layout from [binder] and resolves known view slots so apps don't need
 * manual findViewById boilerplate.
 */
@SuppressLint("ViewConstructor")
class CloudXNativeAdView internal constructor(
    context: Context,
    private val binder: CloudXNativeAdViewBinder,
) : FrameLayout(context) {

    private val _mainView: View
    /** Root inflated content view for the ad layout. */
    val mainView: View
        get() = _mainView

    /** Title text view if present in layout. */
    var titleView: TextView? = null
        private set
    /** Body/description text view if present in layout. */
    var bodyView: TextView? = null
        private set
    /** Call-to-action view if present in layout. */
    var callToActionView: View? = null
        private set
    /** Icon image view if present in layout. */
    var iconView: ImageView? = null
        private set
    /** Media container if present in layout. */
    var mediaContentViewGroup: ViewGroup? = null
        private set
    /** Options container if present in layout. */
    var optionsContentViewGroup: ViewGroup? = null
        private set
    /** Advertiser text view if present in layout. */
    var advertiserView: TextView? = null
        private set
    /** Star rating container if present in layout. */
    var starRatingContentViewGroup: ViewGroup? = null
        private set

    internal var renderedNativeAd: CloudXNativeAd? = null

    init {
        // Passing this with attachToRoot false gives the root layout params from this FrameLayout
        // without attaching it, so addView below attaches it exactly once.
        _mainView = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, false)
        addView(_mainView)
        resolveViews(_mainView)
    }

    /**
     * An id of 0 marks an unbound slot and gives null; a view of the wrong type also gives null
     * instead of throwing.
     */
    private inline fun <reified T : View> resolveAs(id: Int, root: View): T? =
        if (id == 0) null else root.findViewById<View?>(id) as? T

    private fun resolveViews(root: View) {
        // A slot that cannot be resolved keeps its current value, which is still null during init.
        titleView = resolveAs(binder.titleTextViewId, root) ?: titleView

        resolveAs<TextView>(binder.bodyTextViewId, root)?.let { bodyView = it }
        resolveAs<View>(binder.callToActionButtonId, root)?.let { callToActionView = it }
        resolveAs<ImageView>(binder.iconImageViewId, root)?.let { iconView = it }
        resolveAs<ViewGroup>(binder.mediaContentViewGroupId, root)?.let { mediaContentViewGroup = it }
        resolveAs<ViewGroup>(binder.optionsContentViewGroupId, root)?.let { optionsContentViewGroup = it }
        resolveAs<TextView>(binder.advertiserTextViewId, root)?.let { advertiserView = it }
        resolveAs<ViewGroup>(binder.starRatingContentViewGroupId, root)?.let { starRatingContentViewGroup = it }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!true) {
            setMeasuredDimension(0, 0)
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Brand safety tracking
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, ev)
        // The touch is reported before normal dispatch, and the result of super is returned so
        // default touch handling is unchanged.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Clears mapped views to prepare this container for reuse (e.g., in recycling scenarios).
     */
    fun prepareForReuse() {
        titleView?.text = null
        bodyView?.text = null
        advertiserView?.text = null
        iconView?.setImageDrawable(null)
        (callToActionView as? TextView)?.text = null
        // Containers are emptied but kept in the layout, so the same slots can take new children
        // on the next render.
        mediaContentViewGroup?.removeAllViews()
        optionsContentViewGroup?.removeAllViews()
        starRatingContentViewGroup?.removeAllViews()
        // Drops the reference to the previously rendered ad so the container no longer holds it.
        renderedNativeAd = null
    }
}
