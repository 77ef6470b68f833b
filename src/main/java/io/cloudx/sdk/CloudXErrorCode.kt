/*
 * Numbers the errors by area in hundreds: 1xx initialization, 2xx network, 3xx ad loading and
 * display, 4xx adapters, 5xx mediators. Within each area the codes run on from the round hundred
 * without gaps. A new entry should keep its area's range, and should not reuse a number, so that
 * any code already reported still means the same error.
 */
package io.cloudx.sdk

/**
 * Every error the SDK reports, with a stable numeric [code] and a default [description].
 */
enum class CloudXErrorCode(val code: Int, val description: String) {
    // Initialization
    INVALID_APP_KEY(100, "The app key is missing or invalid"),
    SDK_DISABLED(101, "The SDK is disabled for this app"),
    NO_NETWORKS_CONFIGURED(102, "No ad networks are configured"),
    NO_ADAPTERS_FOUND(103, "No adapters were found for the configured networks"),
    INTERNAL_ERROR(104, "Internal error"),
    /**
     * Separate from ADAPTER_NOT_INITIALIZED (400), which concerns an adapter rather than the SDK.
     */
    NOT_INITIALIZED(105, "The SDK is not initialized"),

    // Network
    NETWORK_ERROR(200, "Network error"),
    NETWORK_TIMEOUT(201, "Network request timed out"),
    NETWORK_INVALID_RESPONSE(202, "Invalid response from the server"),
    NETWORK_CLIENT_ERROR(203, "The server rejected the request"),
    NETWORK_SERVER_ERROR(204, "Server error"),
    NETWORK_TOO_MANY_REQUESTS(205, "Too many requests"),

    // Ad loading and display
    NO_FILL(300, "No fill"),
    ADS_DISABLED(301, "Ads are disabled"),
    LOAD_FAILED(302, "The ad failed to load"),
    AD_QUALITY_BLOCKED(303, "The ad was blocked by the ad-quality check"),
    INVALID_AD_UNIT(304, "The ad unit is unknown or of another format"),

    // Adapters
    ADAPTER_NOT_INITIALIZED(400, "The adapter is not initialized"),
    /**
     * Adapter-level no fill has its own code, apart from NO_FILL (300) and MEDIATOR_NO_FILL (501).
     */
    ADAPTER_NO_FILL(401, "The adapter had no fill"),
    ADAPTER_INVALID_CONFIGURATION(402, "The adapter configuration is invalid"),
    ADAPTER_INVALID_SERVER_EXTRAS(403, "The adapter server extras are invalid"),
    ADAPTER_INTERNAL_ERROR(404, "Adapter internal error"),
    /**
     * The Google waterfall interstitial and rewarded adapters report this from show when no
     * preloaded ad can be polled.
     */
    ADAPTER_AD_NOT_READY(405, "The ad is not ready to be shown"),
    ADAPTER_AD_EXPIRED(406, "The ad has expired"),
    ADAPTER_DISPLAY_FAILED(407, "The ad failed to display"),

    // Mediators
    MEDIATOR_INVALID_CONFIGURATION(500, "The mediator configuration is invalid"),
    MEDIATOR_NO_FILL(501, "The mediator had no fill"),
    MEDIATOR_TIMEOUT(502, "The mediator timed out"),
}
