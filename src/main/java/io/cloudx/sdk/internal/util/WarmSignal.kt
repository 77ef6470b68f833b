package io.cloudx.sdk.internal.util

/** A device signal read once and then served from memory; [warmUp] reads it ahead of the first use. */
internal abstract class WarmSignal<T : Any> {
    @Volatile
    private var cached: T? = null

    fun warmUp() {
        get()
    }

    fun get(): T = cached ?: read().also { cached = it }

    protected abstract fun read(): T
}
