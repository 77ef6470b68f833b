package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

/** Remembers the user's last touch on a renderer's view, so that only a touched creative may open a click. */
internal class RendererTouchTracker(private val timeProvider: TimeProviderService = TimeProviderService()) {
    private var lastTouchAtMs = 0L

    fun onTouched() {
        lastTouchAtMs = timeProvider.uptimeMillis()
    }

    fun wasTouched(): Boolean = lastTouchAtMs > 0L

    fun lastTouchAtMs(): Long = lastTouchAtMs
}
