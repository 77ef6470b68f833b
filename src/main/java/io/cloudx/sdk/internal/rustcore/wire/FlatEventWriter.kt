package io.cloudx.sdk.internal.rustcore.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The events the host hands the core in one step: a u32 event count and 4 reserved bytes, then
 * the event records, little-endian, in a direct buffer the native side reads in place. An event
 * encoder opens a record ([writing]); [end] closes and counts it.
 */
internal class FlatEventWriter(capacity: Int = 16 * 1024) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN)
    private var count = 0

    /** True while an event record is open. */
    var writing = false
        private set

    init {
        reset()
    }

    fun isEmpty(): Boolean = count == 0

    fun posMark(): Int = buffer.position()

    fun countMark(): Int = count

    /** Drops everything written after the marks [pos] and [count]. */
    fun rollback(pos: Int, count: Int) {
        buffer.position(pos)
        this.count = count
        writing = false
    }

    fun end() {
        if (writing) count++
        writing = false
    }

    fun reset() {
        buffer.clear()
        buffer.position(HEADER)
        count = 0
        writing = false
    }

    /** Writes the header and returns the byte length to step. */
    fun finish(): Int {
        buffer.putInt(0, count)
        return buffer.position()
    }

    private companion object {
        const val HEADER = 8
    }
}
