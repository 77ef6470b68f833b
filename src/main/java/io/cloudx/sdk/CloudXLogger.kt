package io.cloudx.sdk

/**
 * Logger bound to one SDK component (and optionally one ad unit); obtained from
 * `CXLogger.forComponent` / `CXLogger.forAdUnit`.
 */
interface CloudXLogger {
    fun d(message: String)
    fun i(message: String)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
}
