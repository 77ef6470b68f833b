/*
 * Filters log lines against one shared minimum level, then writes each remaining line to Logcat
 * under a prefixed tag and passes it on to the registered handlers. Component and ad-unit loggers
 * only fix a tag and route through the same filter, so a change to the level reaches all of them
 * at once.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logging entry point. Every line below [minLogLevel] is dropped; the rest go to
 * Logcat and to each added [Handler] (e.g. remote logging for the current session).
 */
internal object CXLogger {

    /** Receives every line that passes the level filter. */
    fun interface Handler {
        fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?)
    }

    private const val TAG_PREFIX = "CX:"

    /** Set by `CloudX.setMinLogLevel`. */
    @Volatile
    var minLogLevel: CloudXLogLevel = CloudXLogLevel.WARN

    /**
     * A copy-on-write list, so handlers can be added or removed while a log call iterates, because
     * each iteration walks a snapshot.
     */
    private val handlers = CopyOnWriteArrayList<Handler>()

    fun addHandler(handler: Handler) {
        handlers += handler
    }

    fun removeHandler(handler: Handler) {
        handlers -= handler
    }

    /** Drops every added handler; used when the SDK is deinitialized. */
    fun resetHandlers() {
        handlers.clear()
    }

    /**
     * Compares by the enum's declaration order, so a level passes when it is declared at or after
     * the minimum.
     */
    fun isLoggable(level: CloudXLogLevel): Boolean = level >= minLogLevel

    fun forComponent(component: String): CloudXLogger = ComponentLogger(component)

    /**
     * For example, the tag AppLovin and the ad unit unit-1 give the tag AppLovin[unit-1], which
     * Logcat shows as CX:AppLovin[unit-1].
     */
    fun forAdUnit(tag: String, adUnitId: String): CloudXLogger = ComponentLogger("$tag[$adUnitId]")

    fun d(tag: String, message: String) = log(CloudXLogLevel.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = log(CloudXLogLevel.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.ERROR, tag, message, throwable)

    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        if (!isLoggable(level)) return
        // Only the Logcat tag gets the prefix; the handlers below receive the bare tag.
        val logTag = TAG_PREFIX + tag
        when (level) {
            CloudXLogLevel.DEBUG -> Log.d(logTag, message, throwable)
            CloudXLogLevel.INFO -> Log.i(logTag, message, throwable)
            CloudXLogLevel.WARN -> Log.w(logTag, message, throwable)
            CloudXLogLevel.ERROR -> Log.e(logTag, message, throwable)
        }
        // Each handler runs inside runCatching, so a handler that throws neither stops the later
        // handlers nor reaches the code that logged.
        handlers.forEach { handler ->
            runCatching { handler.log(level, tag, message, throwable) }
        }
    }

    /**
     * Holds a fixed tag, so adapters and components log without passing it each time.
     */
    private class ComponentLogger(private val tag: String) : CloudXLogger {
        override fun d(message: String) = CXLogger.d(tag, message)
        override fun i(message: String) = CXLogger.i(tag, message)
        override fun w(message: String, throwable: Throwable?) = CXLogger.w(tag, message, throwable)
        override fun e(message: String, throwable: Throwable?) = CXLogger.e(tag, message, throwable)
    }
}
