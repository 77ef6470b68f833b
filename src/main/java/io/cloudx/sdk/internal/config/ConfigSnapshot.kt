package io.cloudx.sdk.internal.config

/** One committed config of a [ConfigStore]; [generation] counts up from 1 (the initial config). */
internal data class ConfigSnapshot(
    val generation: Int,
    val revision: ConfigRevision?,
    val fetchedAt: Long,
    val config: Config,
    val source: ApplySource,
    val fetchedAtElapsedRealtimeMs: Long,
)

/** Where a config candidate came from. */
internal enum class ApplySource(val wireName: String) {
    Init("init"),
    Refresh("refresh"),
}

internal sealed class ApplyResult(val wireName: String) {
    data class Applied(val diff: ConfigDiff) : ApplyResult("applied")
    object NoOp : ApplyResult("noop")
    data class Rejected(val reason: String) : ApplyResult("rejected")
}

/** Config paths that changed, split into those applied in session (hot) and those pinned (cold). */
internal data class ConfigDiff(val hotChanged: List<String>, val coldChanged: List<String>)

internal interface ConfigApplyTelemetry {
    fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot)

    fun onCandidateRejected(source: ApplySource, cause: String)

    object None : ConfigApplyTelemetry {
        override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) = Unit

        override fun onCandidateRejected(source: ApplySource, cause: String) = Unit
    }
}
