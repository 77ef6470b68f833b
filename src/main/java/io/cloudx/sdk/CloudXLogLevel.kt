package io.cloudx.sdk

/**
 * Minimum severity the SDK logs; set with `CloudX.setMinLogLevel`. Messages below it are dropped.
 */
enum class CloudXLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
