package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.util.ThreadUtils

/** Runs a block on the main thread. */
internal fun interface MainPoster {
    fun post(block: () -> Unit)

    companion object {
        val default = MainPoster(ThreadUtils::runOnMain)
    }
}
