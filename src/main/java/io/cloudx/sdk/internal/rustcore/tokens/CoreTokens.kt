package io.cloudx.sdk.internal.rustcore.tokens

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.rustcore.RustCoreJni
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of payload tokens. Payload strings are mapped by identity to their native tokens;
 * the texts bound by the last few config and response bindings are kept, older ones are evicted.
 *
 * Lifetime: held tokens are pinned on their Kotlin holder; once the holder becomes unreachable
 * the native refs are batch-released through [RustCoreJni.tokRelease].
 */
internal object CoreTokens {

    /**
     * Config bindings keep the texts of the last 4 calls. A fifth call evicts the oldest batch
     * from the registry.
     */
    private const val GENERATIONS = 4
    /**
     * Response bindings are aged separately from config bindings, up to 8 batches.
     */
    private const val RESPONSE_GENERATIONS = 8

    private val logger: CloudXLogger = CXLogger.forComponent("CoreTokens")

    @Volatile private var warned = false
    @Volatile private var mismatchWarned = false

    // -- Holder lifecycle -------------------------------------------------

    private val queue = ReferenceQueue<CoreToken>()
    /**
     * Keeps each Pin strongly reachable. A phantom reference that is itself collected is never
     * enqueued, so its ref would never be released.
     */
    private val pins = Collections.newSetFromMap<Pin>(ConcurrentHashMap())
    private val releaseLock = Any()
    private var buf = LongArray(64)

    /**
     * The ref is copied at construction because a phantom reference never returns its referent.
     */
    private class Pin(t: CoreToken, q: ReferenceQueue<CoreToken>) : PhantomReference<CoreToken>(t, q) {
        val ref = t.ref
    }

    fun track(t: CoreToken) { pins.add(Pin(t, queue)) }

    /** Drains dead pins and batch-releases their refs. */
    fun reap() {
        // Returns early without taking the lock when nothing is queued.
        var p: Pin? = queue.poll() as? Pin ?: return
        synchronized(releaseLock) {
            var n = 0
            while (p != null) {
                pins.remove(p)
                // Grows by doubling, e.g. 64 to 128 on the 65th ref. The buffer is reused across
                // calls under releaseLock.
                if (n == buf.size) buf = buf.copyOf(n * 2)
                buf[n++] = p!!.ref
                p = queue.poll() as? Pin
            }
            try { RustCoreJni.tokRelease(buf, n) } catch (_: UnsatisfiedLinkError) { /* native library unavailable */ }
        }
    }

    // -- Payload token registry ------------------------------------------

    /** Texts bound by each [bindConfig] call, oldest first. */
    private val generations = ArrayDeque<List<String>>()
    /**
     * Keyed by identity, so only the exact String instance that was bound resolves. An equal copy
     * yields 0 or a standalone view.
     */
    private val bound = IdentityHashMap<String, CoreToken>()
    private val boundLock = Any()
    private val responses = ArrayDeque<List<String>>()

    fun bindConfig(
        configPayload: String,
        configToken: CoreToken?,
        attempts: List<String>,
        attemptTokens: List<CoreToken>
    ) {
        // On a size mismatch nothing is bound, and the mismatch is logged only once.
        if (attempts.size != attemptTokens.size) {
            if (!mismatchWarned) {
                mismatchWarned = true
                logger.w("Config payload tokens do not match the view (${attempts.size} vs ${attemptTokens.size}); sending text")
            }
            return
        }
        synchronized(boundLock) {
            val bound = ArrayList<String>(attempts.size + 1)
            if (configToken != null) {
                this.bound[configPayload] = configToken
                bound.add(configPayload)
            }
            for (i in attempts.indices) {
                this.bound[attempts[i]] = attemptTokens[i]
                bound.add(attempts[i])
            }
            generations.addLast(bound)
            if (generations.size > GENERATIONS) generations.removeFirst().forEach(this.bound::remove)
        }
    }

    fun bindResponse(texts: List<String>, tokens: List<CoreToken>) {
        if (texts.isEmpty()) return
        synchronized(boundLock) {
            for (i in texts.indices) bound[texts[i]] = tokens[i]
            responses.addLast(texts)
            if (responses.size > RESPONSE_GENERATIONS) responses.removeFirst().forEach(bound::remove)
        }
    }

    /** The registered ref for this exact payload text, or 0. */
    fun refFor(s: String): Long = synchronized(boundLock) { bound[s]?.ref ?: 0L }

    /** The registered token for an exact payload text, or a fresh standalone view when unknown. */
    fun forText(s: String): CoreToken = synchronized(boundLock) { bound[s] } ?: CoreToken.of(s)

    /** Takes a native hold on the registered ref for this text; 0 when unknown or not held. */
    fun holdForStep(s: String): Long = synchronized(boundLock) {
        // A ref of 0 and a failed native hold both yield 0.
        bound[s]?.ref?.takeIf { it != 0L && RustCoreJni.tokHold(it) } ?: 0L
    }

    /** Text for a ref; empty when the ref is 0 or stale. */
    fun textOf(ref: Long): String = if (ref == 0L) "" else RustCoreJni.tokText(ref)?.decodeToString() ?: ""

    fun resolve(t: CoreToken): String {
        // A missing native library is treated like a stale ref. CoreToken.text then memoizes the
        // empty result.
        val bytes = try { RustCoreJni.tokText(t.ref) } catch (_: UnsatisfiedLinkError) { null }
        if (bytes == null) {
            if (!warned) {
                warned = true
                logger.w("Stale payload token #${t.ref}")
            }
            return ""
        }
        return bytes.decodeToString()
    }

    /** Holds a native ref and wraps it in a tracked token; null when the ref is 0 or not held. */
    fun hold(ref: Long): CoreToken? = if (ref == 0L || !RustCoreJni.tokHold(ref)) null else CoreToken.held(ref)

    internal fun getLiveForTest(): Int = pins.size

}
