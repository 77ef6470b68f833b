package io.cloudx.sdk

/** Hears the outcome of [CloudX.initialize], on the main thread. */
interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXSdkConfiguration)

    fun onInitializationFailed(error: CloudXError)
}
