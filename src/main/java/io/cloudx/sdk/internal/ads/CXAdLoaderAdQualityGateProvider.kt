package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.connector.AdQualityGateHolder

/**
 * Hands a [CXAdLoader] a reference to [AdQualityGateHolder.get], so the loader reads the
 * currently registered ad-quality gate on each use.
 */
internal fun adQualityGateProvider(holder: AdQualityGateHolder): () -> CloudXAdQualityGate? = holder::get
