package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.RendererPresentationFailure

/**
 * Classifies failures that mean "the loaded ad object is no longer good".
 *
 * **Dead**: [CloudXErrorCode.Companion.ADAPTER_AD_NOT_READY], [CloudXErrorCode.Companion.ADAPTER_DISPLAY_FAILED]
 * and [CloudXErrorCode.Companion.ADAPTER_AD_EXPIRED] — except renderer presentation failures, and
 * an expiry reported once the ad is already past its own deadline (see [isDeadAdError]).
 */
internal object DeadAdClassifier {

    /** Error codes that mark the loaded ad as dead. */
    val DEAD_CODES: Set<CloudXErrorCode> = setOf(
        CloudXErrorCode.ADAPTER_AD_NOT_READY,
        CloudXErrorCode.ADAPTER_DISPLAY_FAILED,
        CloudXErrorCode.ADAPTER_AD_EXPIRED,
    )

    /**
     * A renderer that failed presentation wraps the failure in a [RendererPresentationFailure]
     * *cause*; such an error never counts as a dead ad.
     */
    fun isRendererFailure(error: CloudXError?): Boolean =
        error?.cause is RendererPresentationFailure

    /**
     * Whether [error] marks the loaded ad as dead: its code is one of [DEAD_CODES] and it is not a
     * renderer failure.
     *
     * @param pastOwnDeadline true once the ad's own TTL has elapsed; an
     * [CloudXErrorCode.Companion.ADAPTER_AD_EXPIRED] error is then not counted as dead.
     */
    fun isDeadAdError(error: CloudXError, pastOwnDeadline: Boolean = false): Boolean =
        error.code in DEAD_CODES
                && !isRendererFailure(error)
            && (error.code != CloudXErrorCode.ADAPTER_AD_EXPIRED || !pastOwnDeadline)

    /**
     * Whether a failed show may be blamed on the network: only while the app is in the foreground
     * and [activity] is neither finishing nor destroyed.
     */
    fun networkCanBeBlamed(activity: Activity, appInForeground: Boolean): Boolean =
        appInForeground && !activity.isFinishing && !activity.isDestroyed
}
