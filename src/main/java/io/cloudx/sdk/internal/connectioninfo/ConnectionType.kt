package io.cloudx.sdk.internal.connectioninfo

/** The kind of the device's current connection. */
internal enum class ConnectionType {
    Unknown, WIFI, Ethernet, Mobile5g, Mobile4g, Mobile3g, Mobile2g, MobileUnknown;

    companion object {
        /** The type of a [ConnectionInfoProvider.connectionType] name; the cellular generation is not known there. */
        fun of(name: String): ConnectionType = when (name) {
            "wifi" -> WIFI
            "ethernet" -> Ethernet
            "cellular" -> MobileUnknown
            else -> Unknown
        }
    }
}
