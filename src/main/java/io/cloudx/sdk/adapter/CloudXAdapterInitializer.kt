package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/**
 * Starts an adapter's network SDK. An adapter publishes it as the Kotlin `object`
 * `<adapter package>.Initializer`; the SDK calls [initialize] on the thread
 * [initThreadRequirement] asks for and waits for one [CloudXAdapterInitListener] call.
 */
abstract class CloudXAdapterInitializer {
    abstract val initThreadRequirement: CloudXAdapterThreadRequirement
    abstract fun initialize(params: CloudXAdapterInitParams)
}

/** The thread an adapter call must run on. */
enum class CloudXAdapterThreadRequirement { ANY, MAIN }

/** What the SDK hands to [CloudXAdapterInitializer.initialize]; [serverExtras] is the bidder's init data. */
class CloudXAdapterInitParams(
    val context: Context,
    val logger: CloudXLogger,
    val listener: CloudXAdapterInitListener,
    val serverExtras: Bundle,
)

interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}
