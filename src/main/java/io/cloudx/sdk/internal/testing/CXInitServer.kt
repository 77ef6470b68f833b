package io.cloudx.sdk.internal.testing

/** The init server the SDK asks for its config ([CXDebugConfig.initServer]). */
@Deprecated("Internal use only. Do not use.")
sealed class CXInitServer(val url: String) {
    /** The production init server. The address here is a placeholder until the real one is configured. */
    object Production : CXInitServer("https://init-server.placeholder.invalid/init")

    /** Any other init server, e.g. a local one for tests. */
    class Custom(url: String) : CXInitServer(url)
}
