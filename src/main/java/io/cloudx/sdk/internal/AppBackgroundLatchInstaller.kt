/*
 * Wraps an AppBackgroundLatch as a plain function; each call installs it, with no guard here
 * against repeated calls.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.common.service.AppBackgroundLatch

/**
 * Lifecycle installer for background latch.
 */
internal class AppBackgroundLatchInstaller(
    private val receiver: AppBackgroundLatch
) : () -> Unit {
    override fun invoke() {
        receiver.install()
    }

}
