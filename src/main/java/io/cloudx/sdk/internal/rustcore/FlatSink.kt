package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.FlatBatch
import io.cloudx.sdk.internal.rustcore.wire.FlatCmd

/** Receives the core's commands for one target (see [CoreEngine.registerFlat]). */
internal fun interface FlatSink {
    fun execute(b: FlatBatch, c: FlatCmd)
}
