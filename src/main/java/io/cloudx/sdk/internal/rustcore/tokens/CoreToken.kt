package io.cloudx.sdk.internal.rustcore.tokens

/**
 * Opaque handle to a payload string owned by the native core, or a standalone wrapper around
 * host text (ref 0).
 *
 * Read the text via [text] (resolves through [CoreTokens]). Held tokens are tracked by
 * [CoreTokens], which releases their native ref once the token becomes unreachable.
 */
class CoreToken private constructor(
    /** The native token ref; 0 for standalone host text. */
    val ref: Long,
    @Volatile private var cached: String?
) {
    /** The payload text; memoized, resolved from the native core on first access. */
    val text: String
        get() = cached ?: CoreTokens.resolve(this).also { cached = it }

    /**
     * Native tokens compare by ref alone. Standalone tokens (ref 0) compare by their text.
     */
    override fun equals(other: Any?): Boolean =
        other is CoreToken && ref == other.ref && (ref != 0L || cached == other.cached)

    override fun hashCode(): Int = if (ref != 0L) ref.hashCode() else cached?.hashCode() ?: 0

    /**
     * Only standalone tokens can be empty. A native token counts as non-empty even before its text
     * is resolved.
     */
    val isEmpty: Boolean get() = ref == 0L && cached.isNullOrEmpty()

    override fun toString(): String =
        if (ref == 0L || cached != null) "CoreToken(${cached?.length ?: 0} chars)" else "CoreToken(#$ref)"

    companion object {
        /** The empty payload; no native ref and no lifecycle. */
        val EMPTY = CoreToken(0L, "")

        /** Wraps immutable host text as a standalone payload; no native ref, no lifecycle. */
        fun of(text: String): CoreToken = if (text.isEmpty()) EMPTY else CoreToken(0L, text)

        /**
         * Not tracked, so no native release is ever scheduled for it.
         */
        internal fun unpinned(ref: Long): CoreToken =
            if (ref == 0L) EMPTY else CoreToken(ref, null)

        internal fun held(ref: Long): CoreToken {
            if (ref == 0L) return EMPTY
            return CoreToken(ref, null).also { CoreTokens.track(it) }
        }
    }
}
