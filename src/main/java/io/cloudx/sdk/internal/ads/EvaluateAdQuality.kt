package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict

/**
 * Evaluates the [CloudXAdQualityRequest] the loader builds with the publisher's [CloudXAdQualityGate].
 */
internal suspend fun evaluateAdQuality(
  gate: CloudXAdQualityGate,
  request: CloudXAdQualityRequest,
): CloudXAdQualityVerdict = gate.evaluate(request)
