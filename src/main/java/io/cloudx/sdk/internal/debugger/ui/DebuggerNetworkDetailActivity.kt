/*
 * Shows the full details of one network from a DebuggerSnapshot. The network is chosen by a key
 * string passed as an extra in the launching intent. screenTitle and rows both find it through
 * network(), so if the snapshot no longer holds that network, the title falls back to "Network"
 * and the list shows one centred message. Otherwise the rows form two sections: the network's
 * integration state and its adapter metadata.
 */
package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.initialization.AdapterCompatibility

/** One network's integration in full: what its main-screen row summarises. */
internal class DebuggerNetworkDetailActivity : DebuggerListActivity() {

    companion object {
        /**
         * Whoever starts this screen must put the network's debuggerKey() under this name.
         */
        const val EXTRA_NETWORK_KEY = "io.cloudx.sdk.debugger.NETWORK_KEY"
    }

    private fun network(snapshot: DebuggerSnapshot?): NetworkRow? {
        val key = intent.getStringExtra(EXTRA_NETWORK_KEY)
        // The first network whose key matches wins, so a duplicate key shows only the first one.
        return snapshot?.networks?.firstOrNull { it.network.debuggerKey() == key }
    }

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = network(snapshot)?.network?.networkName ?: "Network"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val row = network(snapshot)
            ?: return listOf(DebuggerRow.Centered("This network is no longer part of this session."))
        // The metadata may be null. In that case every adapter row below gets a null value.
        val m = row.metadata
        return buildList {
            add(section("INTEGRATION"))
            // The Ok icon shows only for the Complete bucket. Every other bucket gets the Error
            // icon.
            add(detail("Status", row.bucket.name, if (row.bucket == DebuggerSnapshot.Bucket.Complete) DebuggerRow.Status.Ok else DebuggerRow.Status.Error))
            add(detail("In Server Config", row.configured.yesNo()))
            add(detail("Built-in Renderer", row.isBuiltInRenderer.yesNo()))
            add(detail("Incomplete Reason", row.incompleteReason?.name))
            add(detail("Same Adapter As", row.sharedAdapterWith?.networkName))
            add(section("ADAPTER"))
            add(detail("Network SDK Version", m?.networkSdkVersion))
            add(detail("Adapter Version", m?.adapterVersion))
            add(detail("Minimum CloudX SDK", m?.minimumSdkVersion))
            add(detail("Adapter API Version", m?.adapterApiVersion?.toString()))
            // A null compatibility stays null, and Compatible is shown as plain text. Any other
            // value falls back to its toString().
            add(detail("Compatibility", when (val c = row.compatibility) {
                null -> null
                AdapterCompatibility.Compatible -> "Compatible"
                else -> c.toString()
            }))
        }
    }
}
