package io.cloudx.sdk.internal.rustcore.wire

/** Handle of one command table in a [FlatBatch]; read its fields through the batch. */
@JvmInline internal value class FlatCmd(val p: Long)
