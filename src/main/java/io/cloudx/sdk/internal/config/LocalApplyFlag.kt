package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.testing.CXDebugConfig

/** The local in-session apply switch ([CXDebugConfig.inSessionConfigApplyEnabled]). */
@Suppress("DEPRECATION")
internal fun localInSessionConfigApplyFlag(): Boolean = CXDebugConfig.inSessionConfigApplyEnabled
