/*
 * Tracks one debugger test ad from Idle through Loading and Loaded to Showing and back to Idle,
 * publishing an immutable Status through a StateFlow. The load and show requests return false and
 * change nothing unless the current Status allows them. Ad callbacks move the phase and add a line
 * to the front of the event list. Latency is the clock difference from the time the last load was
 * requested.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State of one debugger test ad: its phase, the last load's result with its latency on [clock],
 * and the events heard, newest first.
 */
internal class DebuggerTestAdController(private val clock: () -> Long) {

    enum class Phase { Idle, Loading, Loaded, Showing }

    sealed class LoadResult {
        data class Filled(val networkName: String?, val revenue: Double, val latencyMs: Long?, val networkPlacement: String?) : LoadResult()
        data class Failed(val error: CloudXError, val latencyMs: Long?) : LoadResult()
    }

    data class Status(
        val phase: Phase = Phase.Idle,
        val result: LoadResult? = null,
        /** A full-screen fill waits for Show; banner and native fills are already handled. */
        val awaitsShow: Boolean = false,
        val events: List<String> = emptyList(),
    ) {
        /**
         * A loaded banner or native ad (awaitsShow false) can be loaded again; a loaded
         * full-screen ad must be shown, or expire or fail, before the next load.
         */
        val canLoad: Boolean get() = phase == Phase.Idle || (phase == Phase.Loaded && !awaitsShow)
        val canShow: Boolean get() = phase == Phase.Loaded && awaitsShow
    }

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private var loadStartedAt: Long? = null

    /**
     * Null before any load and after reset. For example, a clock reading of 1000 at the request
     * and 1350 at the fill gives 350.
     */
    private fun latency(): Long? = loadStartedAt?.let { clock() - it }

    /**
     * update applies change and the new event line in one step; the event list is taken from the
     * status before change, so change cannot alter it.
     */
    private fun event(text: String, change: (Status) -> Status = { it }) =
        _status.update { change(it).copy(events = listOf(text) + it.events) }

    fun onLoadRequested(): Boolean {
        if (!status.value.canLoad) return false
        loadStartedAt = clock()
        // Clears the previous result and awaitsShow so the Loading status shows no leftover fill.
        event("Load requested") { it.copy(phase = Phase.Loading, result = null, awaitsShow = false) }
        return true
    }

    fun onShowRequested(): Boolean {
        if (!status.value.canShow) return false
        event("Show requested") { it.copy(phase = Phase.Showing) }
        return true
    }

    fun onLoaded(ad: CloudXAd, awaitsShow: Boolean) =
        event("Loaded from ${ad.networkName}") {
            // loadStartedAt is not cleared here, so latency keeps measuring from the last load
            // request.
            it.copy(phase = Phase.Loaded, awaitsShow = awaitsShow, result = LoadResult.Filled(ad.networkName, ad.revenue, latency(), ad.networkPlacement))
        }

    fun onLoadFailed(error: CloudXError) =
        event("Load failed: ${error.formattedMessage}") { it.copy(phase = Phase.Idle, result = LoadResult.Failed(error, latency())) }

    fun onDisplayed() = event("Displayed")

    fun onDisplayFailed(error: CloudXError) =
        event("Display failed: ${error.formattedMessage}") { it.copy(phase = Phase.Idle, awaitsShow = false) }

    fun onHidden() = event("Hidden") { it.copy(phase = Phase.Idle, awaitsShow = false) }

    fun onClicked() = event("Clicked")

    fun onRewarded(reward: CloudXReward) = event("Rewarded: ${reward.amount} ${reward.label}")

    fun onExpanded() = event("Expanded")

    fun onCollapsed() = event("Collapsed")

    /**
     * Only a loaded ad goes back to Idle so a new load is allowed; in any other phase only the
     * event is recorded.
     */
    fun onExpired() = event("Expired") { if (it.phase == Phase.Loaded) it.copy(phase = Phase.Idle, awaitsShow = false) else it }

    fun reset() {
        loadStartedAt = null
        // Replacing the whole Status also clears the event history and the last result.
        _status.value = Status()
    }
}
