/*
 * Abstracts how the arbiter, ILRD and Nefta services are built from a config, where returning null
 * leaves that service off. None returns null for all three, so no optional service starts.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.nefta.CXNeftaService

/** Builds each optional service for a config; null leaves the service off. */
internal interface OptionalServiceBuilder {
    fun arbiter(config: Config): ArbiterService?
    fun ilrd(config: Config): IlrdTracker?
    suspend fun nefta(config: Config): CXNeftaService?

    /** Builds nothing. */
    object None : OptionalServiceBuilder {
        override fun arbiter(config: Config): ArbiterService? = null
        override fun ilrd(config: Config): IlrdTracker? = null
        override suspend fun nefta(config: Config): CXNeftaService? = null
    }
}
