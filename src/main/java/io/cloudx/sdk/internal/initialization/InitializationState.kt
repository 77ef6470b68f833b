/*
 * Models the SDK lifecycle as uninitialized, initializing or initialized. Only the initialized
 * state carries the session context, and it exposes that context's configuration.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.CXSdkContext

/** Lifecycle state of the SDK. */
internal sealed class InitializationState {
    object Uninitialized : InitializationState()

    object Initializing : InitializationState()

    class Initialized(val sdkContext: CXSdkContext) : InitializationState() {
        val configuration: CloudXSdkConfiguration get() = sdkContext.configuration
    }
}
