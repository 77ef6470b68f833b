/*
 * Turns a GMA ResponseInfo into a LoadedAdResponse holding the winning ad source name and instance
 * name, the mediation group name and creative id from the response extras, and the response id.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.ResponseInfo
import io.cloudx.adapter.googlecommon.LoadedAdResponse

/** Extracts the GMA winner/response identifiers from a [ResponseInfo]; blank values become null. */
internal object AdapterResponseReader {

    /**
     * extract never sets adUnitId, so it stays null here.
     */
    data class ExtractedFill(
        override val winnerSourceName: String?,
        override val winnerInstanceName: String?,
        override val mediationGroupName: String?,
        override val creativeId: String?,
        override val responseId: String?,
        override val adUnitId: String? = null,
    ) : LoadedAdResponse

    fun extract(info: ResponseInfo?): ExtractedFill {
        // A missing ResponseInfo yields a fill with every field null.
        if (info == null) return ExtractedFill(null, null, null, null, null)
        // When no adapter response is marked as loaded, both winner fields are null.
        val winner = info.loadedAdapterResponseInfo
        return ExtractedFill(
            winnerSourceName = winner?.adSourceName?.takeIf { it.isNotBlank() },
            winnerInstanceName = winner?.adSourceInstanceName?.takeIf { it.isNotBlank() },
            mediationGroupName = info.responseExtras?.getString("mediation_group_name")?.takeIf { it.isNotBlank() },
            creativeId = info.responseExtras?.getString("creative_id")?.takeIf { it.isNotBlank() },
            responseId = info.responseId?.takeIf { it.isNotBlank() },
        )
    }
}
