package io.cloudx.sdk.internal.rustcore.wire

/** A command's kind: the u16 code at the start of its table. */
@JvmInline internal value class CmdKind(val code: Int) {
    companion object {
        fun of(code: Int): CmdKind = CmdKind(code)
    }
}
