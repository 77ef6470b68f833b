package io.cloudx.sdk.internal.bid

import org.json.JSONObject

/** How a VAST bid wants its video played: [muted] when it says so, else the renderer's own default. */
internal data class PlayerConfig(val muted: Boolean?) {
    companion object {
        /** The bid ext's `playerConfig` object `{"muted"?}`. */
        fun fromJson(json: JSONObject): PlayerConfig = PlayerConfig(if (json.has("muted")) json.optBoolean("muted") else null)
    }
}
