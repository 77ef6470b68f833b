/*
 * Exposes the banner's load pipeline as a suspend call that returns its CXResult.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult

internal suspend fun VastBidBanner.loadResult(): CXResult<Unit> = loadPipeline()
