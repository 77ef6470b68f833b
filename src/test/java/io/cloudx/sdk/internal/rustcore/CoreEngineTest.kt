/*
 * Runs CoreEngine against TestBackend, which answers each stepFlat either with a Batch encoded as
 * the little-endian command buffer the engine reads, or with -1 to fail the step. Tests check that
 * commands reach the sink registered for their target and that the request reader sees the reply
 * commands. They also check that a failed step, a malformed buffer or nesting past MAX_DEPTH kills
 * the engine once: death listeners run, the error is reported, the backend is destroyed, and later
 * calls return their fallback without stepping. MainPoster { it() } runs posted work inline, so
 * its effects are visible when request returns.
 */
package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.rustcore.wire.ArbKind
import io.cloudx.sdk.internal.rustcore.wire.FlatFormatException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreEngineTest {

    /**
     * Clears the logger handlers, the installed engine and the holder, so no state carries into
     * the next test.
     */
    @After
    fun reset() {
        CXLogger.resetHandlers()
        CoreEngineHolder.installForTest(null)
        CoreEngineHolder.stop()
    }

    @Test
    fun commandsReachTheSinkOfTheirTargetAndAThrowingSinkIsLogged() {
        val logs = mutableListOf<String>()
        CXLogger.addHandler { _, _, message, _ -> logs += message }
        var thrower = 0
        var receiver = 0
        // The lambda reads receiver and thrower each time a step runs, which is after the sinks
        // below are registered, so the commands carry the real ids. The header's one reply makes
        // the first command a reply rather than a delivery.
        val backend = TestBackend {
            Batch(replies = 1).cmd(1, receiver.toLong(), 5).cmd(7, thrower.toLong())
                .cmd(1, receiver.toLong(), 42).cmd(1, 99, 43)
        }
        val engine = CoreEngine(backend, MainPoster { it() })
        val got = mutableListOf<Int>()
        thrower = engine.registerFlat { _, _ -> error("boom") }
        receiver = engine.registerFlat { b, c -> got += b.getPostId_NyV1hCI(c.p) }

        // replies - 1 is 0 here, so the reader takes the first command and returns its 5.
        val reply = engine.request({}, { -1 }) { b, replies -> b.getPostId_NyV1hCI(b.cmd(replies - 1).p) }

        assertEquals(5, reply)
        // Only the 42 command reaches the receiver: the 5 was a reply, and target 99 has no sink.
        assertEquals(listOf(42), got)
        // The thrower's exception is logged and the engine stays alive.
        assertTrue(logs.toString(), logs.any { it.startsWith("Command") && it.endsWith("failed") })
        assertFalse(engine.isDead)

        engine.unregister(receiver)
        // The same batch is stepped again; with the receiver unregistered, its 42 is not delivered
        // a second time.
        engine.request({}, { -1 }) { _, _ -> 0 }
        assertEquals(listOf(42), got)
    }

    @Test
    fun aFailedStepKillsTheEngineOnceAndLaterCallsFallBack() {
        var fail = false
        // Steps succeed until fail is set; after that, next() returns null and stepFlat returns
        // -1.
        val backend = TestBackend { if (fail) null else Batch() }
        val engine = CoreEngine(backend, MainPoster { it() })
        val reports = mutableListOf<String>()
        CoreEngineHolder.installForTest(engine)
        CoreEngineHolder.setErrorReporter { reports += it }
        val calls = mutableListOf<String>()
        engine.addDeathListener(last = true) { calls += "last" }
        engine.addDeathListener { calls += "death" }
        // The returned function unregisters the listener, so "removed" never appears.
        val removed = engine.addDeathListener { calls += "removed" }
        removed()
        // While the engine is alive, defer accepts the work; its first lambda runs at death,
        // between the ordinary listeners and the one added with last = true.
        assertTrue(engine.defer({ calls += "undelivered" }) {})

        fail = true
        // The first failing step makes this request return its fallback.
        assertEquals("fallback", engine.request({}, { "fallback" }) { _, _ -> "read" })

        assertEquals(listOf("death", "undelivered", "last"), calls)
        assertEquals(1, reports.size)
        assertTrue(engine.isDead)
        assertEquals(1, backend.destroyed)
        // Steps counted at death; none of the calls below may add any.
        val steps = backend.steps
        assertEquals("fallback", engine.request({}, { "fallback" }) { _, _ -> "read" })
        assertFalse(engine.defer({}) {})
        assertFalse(engine.applyConfig(ByteArray(1)))
        // A listener added after death runs at once.
        engine.addDeathListener { calls += "late" }
        assertEquals("late", calls.last())
        assertEquals(steps, backend.steps)
        assertEquals(1, reports.size)
    }

    @Test
    fun nestingPastTheDepthLimitKillsTheEngine() {
        val backend = TestBackend { Batch() }
        val engine = CoreEngine(backend, MainPoster { it() })
        // Each reader opens a deeper request. Once the limit is passed, the next request is
        // refused, kills the engine and returns "too deep", which every outer level passes up.
        // Depths 0 to MAX_DEPTH - 1 each stepped once.
        fun nest(): String = engine.request({}, { "too deep" }) { _, _ -> nest() }

        assertEquals("too deep", nest())
        assertTrue(engine.isDead)
        assertEquals(CoreEngine.MAX_DEPTH, backend.steps)
    }

    @Test
    fun aBatchDecodesScalarsOptionalsStringsAndLists() {
        val batch = Batch()
        // The two bid tables differ only in slot 1 (a text handle), slot 4 (1 against 0) and slot
        // 8 (a one-slot table holding 1.5's raw bits), so every difference decoded below comes
        // from those slots.
        val paid = batch.table(0, batch.text("cloudx"), 0, 0, 1, 0, 0, 0, batch.table(1.5.toRawBits()))
        val unpaid = batch.table(0, 0, 0, 0, 0, 0, 0, 0, 0)
        batch.cmd(3, 0, 0, batch.text("orch-1"), 0, batch.table(paid, unpaid))
        val engine = CoreEngine(TestBackend { batch }, MainPoster { it() })

        engine.request({}, { error("engine died") }) { b, _ ->
            with(b) {
                val arbiter = b.cmd(0).p.asOrchRunArbiter()
                assertEquals("orch-1", getOrchestrationId_ZFwcPP4(arbiter.p))
                val first = arbiter.bids(0).p
                val second = arbiter.bids(1).p
                assertEquals("cloudx", getPlatform_cEW9pDI(first))
                assertEquals(ArbKind.Mediated, getKind_cEW9pDI(first))
                assertTrue(getHasRevenue_cEW9pDI(first))
                assertEquals(1.5, getRevenue_cEW9pDI(first), 0.0)
                // A zero text handle decodes as an empty string, and the zeroed table as a bid
                // without revenue.
                assertEquals("", getPlatform_cEW9pDI(second))
                assertFalse(getHasRevenue_cEW9pDI(second))
                assertEquals(0.0, getRevenue_cEW9pDI(second), 0.0)
                // The list holds two bids, so index 2 throws.
                assertThrows(FlatFormatException::class.java) { arbiter.bids(2) }
            }
        }

        // The header claims two replies while the batch holds one command; the engine dies and the
        // request returns its fallback.
        val malformed = CoreEngine(TestBackend { Batch(replies = 2).cmd(1, 0) }, MainPoster { it() })
        assertEquals("fallback", malformed.request({}, { "fallback" }) { _, _ -> "read" })
        assertTrue(malformed.isDead)
    }

    @Test
    fun startWithoutTheNativeLibraryReturnsNull() {
        assertNull(CoreEngineHolder.start(null, 0L))
        assertNull(CoreEngineHolder.current)
    }

    /** A command buffer laid out as FlatBatch reads it: header, command tables, then the tail. */
    private class Batch(private val replies: Int = 0) {
        private val cmds = mutableListOf<Pair<Int, LongArray>>()
        /**
         * Strings and tables are written here in call order, and a handle's offset counts from the
         * tail's start; more than 4096 bytes throws BufferOverflowException.
         */
        private val tail = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        val count get() = cmds.size

        fun cmd(kind: Int, vararg fields: Long) = apply { cmds += kind to fields }

        /**
         * Returns the byte length in the high 32 bits and the tail offset in the low ones. In a
         * fresh batch, text("cloudx") is 6 shl 32 at offset 0, and the next write starts at offset
         * 6.
         */
        fun text(s: String): Long {
            val rel = tail.position().toLong()
            tail.put(s.encodeToByteArray())
            return (s.encodeToByteArray().size.toLong() shl 32) or rel
        }

        /**
         * Same handle shape, with the slot count in the high bits: table(x) right after "cloudx"
         * gives (1 shl 32) or 6 and moves the tail to 14.
         */
        fun table(vararg slots: Long): Long {
            val rel = tail.position().toLong()
            slots.forEach { tail.putLong(it) }
            return (slots.size.toLong() shl 32) or rel
        }

        fun build(): ByteBuffer {
            // Size is an 8-byte header, then 8 bytes per command plus 8 per field, then the tail.
            // Batch(replies = 1).cmd(1, r, 5).cmd(7, t) takes 8 + 24 + 16 = 48 bytes.
            val b = ByteBuffer.allocate(8 + cmds.sumOf { 8 + 8 * it.second.size } + tail.position())
            b.order(ByteOrder.LITTLE_ENDIAN).putInt(replies).putInt(0)
            for ((kind, fields) in cmds) {
                b.putShort(kind.toShort()).putShort(fields.size.toShort()).putInt(0)
                fields.forEach { b.putLong(it) }
            }
            // The tail follows the last command, and handle offsets are measured from this point.
            b.put(tail.array(), 0, tail.position())
            // clear() sets position 0 and the limit to capacity, so the engine reads from the
            // start and commandLength reports the full size.
            b.clear()
            return b
        }
    }

    /** A core that answers each step with the next batch, or fails the step on null. */
    private class TestBackend(private val next: () -> Batch?) : CoreBackend {
        var steps = 0
        var destroyed = 0
        /**
         * One buffer per depth, so a nested request does not overwrite the buffer an outer request
         * is still reading.
         */
        private val out = arrayOfNulls<ByteBuffer>(CoreEngine.MAX_DEPTH)

        /**
         * On null, no buffer is built and -1 is returned; steps counts failed steps as well.
         */
        override fun stepFlat(depth: Int, events: ByteBuffer, len: Int, flags: Int): Long {
            steps++
            val batch = next() ?: return -1L
            out[depth] = batch.build()
            return batch.count.toLong()
        }

        override fun commandBuffer(depth: Int): ByteBuffer = out[depth]!!

        override fun commandLength(depth: Int): Int = out[depth]!!.limit()

        override fun applyConfig(configJson: ByteArray) = true

        override fun applyParsed(configId: Int) = true

        override fun destroy() {
            destroyed++
        }
    }
}
