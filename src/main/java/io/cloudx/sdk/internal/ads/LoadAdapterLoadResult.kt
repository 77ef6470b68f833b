package io.cloudx.sdk.internal.ads

/**
 * Loads an already-constructed adapter wrapper with its default load arguments.
 */
internal suspend fun loadAdapterLoadResult(wrapper: AdWrapper) = wrapper.load()
