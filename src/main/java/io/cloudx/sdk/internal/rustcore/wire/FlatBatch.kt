package io.cloudx.sdk.internal.rustcore.wire

import io.cloudx.sdk.internal.rustcore.CoreBackend
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One step's commands at one depth, read in place from the core's command buffer, little-endian:
 * a u32 reply count and 4 reserved bytes; the command tables back to back (u16 kind, u16 field
 * count, 4 reserved bytes, an i64 per field); then the tail that references point into. The first
 * [replyCount] commands are the reply to a request. A handle carries the load it belongs to in its
 * upper half, so a handle kept past the next [load] is caught.
 */
internal class FlatBatch private constructor(
    private val backend: CoreBackend,
    private val depth: Int,
) : FlatReads() {
    override var buf: ByteBuffer = ByteBuffer.allocate(0)
        private set
    override var tailAt = 0
        private set
    var count = 0
        private set
    var replyCount = 0
        private set
    private var offsets = IntArray(16)
    private var generation = 0

    /** Decodes the batch of a step that returned [stepResult]; throws on malformed bytes. */
    fun load(stepResult: Long) {
        generation++
        count = 0
        replyCount = 0
        val n = StepResult.count(stepResult)
        if (n == 0) return
        val len = backend.commandLength(depth)
        buf = backend.commandBuffer(depth).duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { limit(len) }
        if (offsets.size < n) offsets = IntArray(n)
        var o = HEADER
        for (i in 0 until n) {
            offsets[i] = range(o.toLong(), 8L)
            o += 8 + 8 * (buf.getShort(o + 2).toInt() and 0xffff)
        }
        tailAt = range(o.toLong(), 0L)
        val replies = buf.getInt(range(0L, 4L))
        if (replies !in 0..n) throw FlatFormatException("reply count $replies of $n")
        replyCount = replies
        count = n
    }

    fun cmd(i: Int): FlatCmd = FlatCmd(generation.toLong() shl 32 or offsets[i].toLong())

    override fun at(p: Long): Int {
        if (FLAT_CHECKS && (p ushr 32).toInt() != generation) throw FlatFormatException("stale handle")
        return (p and 0xffffffffL).toInt()
    }

    companion object {
        private const val HEADER = 8

        fun forDepth(backend: CoreBackend, depth: Int): FlatBatch = FlatBatch(backend, depth)
    }
}
