package io.cloudx.sdk.internal.rustcore.wire

/**
 * A successful step's result (a negative one is a failure): the batch's command count in the low
 * 32 bits, and bit 32 set while the core still has queued work.
 */
internal object StepResult {
    private const val FIFO_PENDING = 1L shl 32

    fun count(r: Long): Int = (r and 0xffffffffL).toInt()

    fun fifoPending(r: Long): Boolean = r and FIFO_PENDING != 0L
}
