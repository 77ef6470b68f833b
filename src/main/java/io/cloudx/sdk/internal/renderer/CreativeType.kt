package io.cloudx.sdk.internal.renderer

/** What a CloudX bid's markup holds, and so which built-in renderer shows it. */
internal enum class CreativeType { NATIVE, VAST }
