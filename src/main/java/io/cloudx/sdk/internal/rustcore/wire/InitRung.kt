package io.cloudx.sdk.internal.rustcore.wire

/**
 * A step of SDK init: the config from the init server, or the cached one. Wire value = ordinal.
 */
internal enum class InitRung {
    Remote, Cached,
}

internal val initRungValues = InitRung.values()
