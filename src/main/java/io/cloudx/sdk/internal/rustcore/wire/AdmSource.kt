/*
 * Lists four sources whose string codes match their constant names.
 */
package io.cloudx.sdk.internal.rustcore.wire

internal enum class AdmSource(val code: String) {
    Adm("Adm"),
    AdapterPayload("AdapterPayload"),
    SignalData("SignalData"),
    Missing("Missing");
}

/**
 * Cached so values() is not copied per call.
 */
internal val admSourceValues = AdmSource.values()
