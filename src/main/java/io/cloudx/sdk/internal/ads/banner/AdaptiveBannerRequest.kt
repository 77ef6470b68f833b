/*
 * Builds the JSON for an inline banner size: a fixed type, the width, and an optional height cap.
 */
package io.cloudx.sdk.internal.ads.banner

import org.json.JSONObject

internal data class AdaptiveBannerRequest(
    val widthDp: Int,
    val maxHeightDp: Int?
) {

    fun toJson(): JSONObject =
        JSONObject().also { jsonObject ->
            jsonObject.put("type", "inline")
            jsonObject.put("w", widthDp)
            // When maxHeightDp is null, the maxHeight key is left out entirely.
            maxHeightDp?.let {
                jsonObject.put("maxHeight", it)
            }
        }
}
