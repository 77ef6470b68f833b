/*
 * Supplies coroutine dispatchers and named scopes built on a SupervisorJob, so one failed child
 * leaves its siblings and the scope running. runOnMain moves non-coroutine code onto the main
 * looper.
 */
package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object ThreadUtils {

    val mainDispatcher: CoroutineDispatcher get() = Dispatchers.Main

    val IODispatcher: CoroutineDispatcher get() = Dispatchers.IO

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** A scope whose children fail independently, named for coroutine debugging. */
    fun createScope(name: String, dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(name))

    fun createMainScope(name: String): CoroutineScope = createScope(name, mainDispatcher)

    fun createIOScope(name: String): CoroutineScope = createScope(name, IODispatcher)

    /** Runs [block] now when on the main thread, otherwise posts it there. */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline, before runOnMain returns; from any other
        // thread it runs later, in the order it was posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

internal suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.withContext(ThreadUtils.IODispatcher, block)
