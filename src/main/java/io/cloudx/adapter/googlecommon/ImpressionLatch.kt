package io.cloudx.adapter.googlecommon

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lets one of two impression sources report an ad's impression: whoever calls [win] first. A
 * fallback armed by [scheduleFallback] tries to win after [fallbackGraceMs] unless [cancel]led.
 */
internal class ImpressionLatch(
    private val scope: CoroutineScope,
    private val fallbackGraceMs: Long,
) {
    private val won = AtomicBoolean(false)
    private var fallback: Job? = null

    fun scheduleFallback(block: () -> Unit) {
        if (won.get() || fallback != null) return
        fallback = scope.launch {
            delay(fallbackGraceMs)
            if (win()) block()
        }
    }

    fun win(): Boolean = won.compareAndSet(false, true)

    fun cancel() {
        fallback?.cancel()
    }
}
