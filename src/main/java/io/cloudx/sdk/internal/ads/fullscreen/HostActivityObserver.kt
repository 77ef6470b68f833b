package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

/** Watches the activity a full-screen ad is shown over; closing stops the watch. */
internal interface HostActivityObserver {
    fun watch(
        activity: Activity,
        onAdActivityLeftForeground: () -> Unit,
        onAdActivityReturnedToForeground: () -> Unit,
    ): AutoCloseable
}

/** What a resumed activity means for a shown ad's activity. */
internal enum class AdActivityTransition { NONE, LEFT_FOREGROUND, RETURNED_TO_FOREGROUND }
