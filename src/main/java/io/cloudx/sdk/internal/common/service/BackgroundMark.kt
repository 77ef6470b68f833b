package io.cloudx.sdk.internal.common.service

/** What [AppBackgroundLatch.mark] saw: backgrounded or not, the ON_STOP count, and whether the state was known. */
internal data class BackgroundMark(
    val backgrounded: Boolean,
    val stops: Long,
    val known: Boolean,
)
