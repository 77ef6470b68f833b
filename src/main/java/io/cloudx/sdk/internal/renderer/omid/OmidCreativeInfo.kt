package io.cloudx.sdk.internal.renderer.omid

/** The creative a renderer would register for viewability measurement; no OMID SDK is served, so it is only carried. */
internal data class OmidCreativeInfo(val bidId: String, val adomain: List<String>)
