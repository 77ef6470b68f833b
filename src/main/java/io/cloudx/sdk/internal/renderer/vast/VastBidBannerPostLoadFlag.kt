/*
 * Returns the given flag unchanged; as a suspend function it needs a coroutine.
 */
package io.cloudx.sdk.internal.renderer.vast

internal suspend fun passPostLoadFlag(value: Boolean): Boolean {
    return value
}
