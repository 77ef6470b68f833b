package io.cloudx.sdk.internal.config

import org.json.JSONObject

/**
 * Config identity: a [version], an optional content [hash] and an optional [algorithm].
 *
 * [version] is stored as a signed [Long]; the parser rejects negative values and anything
 * beyond [Long.MAX_VALUE] as malformed.
 */
internal data class ConfigRevision(val version: Long, val hash: String?, val algorithm: Int? = null) {

    /**
     * Blank and absent hashes compare equal in isBehind.
     */
    private val normalizedHash: String? get() = hash?.takeIf { it.isNotBlank() }

    /** True when [server] is newer than this revision. */
    fun isBehind(server: ConfigRevision): Boolean {
        if (server.isZero) return false  // nothing comparable from the server — not "behind"
        if (server.version < version) return false  // server is older
        // Equal hashes mean no change even when the server version is higher: 3/"x" against 5/"x"
        // is not behind. With both absent only a higher version is a change: 3/- against 5/- is.
        if (server.normalizedHash == normalizedHash && (normalizedHash != null || server.version == version)) return false  // same content
        // Differing algorithms make the hashes incomparable; ConfigStore orders such pairs by
        // version before it calls this.
        if (algorithm != null && server.algorithm != null && algorithm != server.algorithm) return false // incomparable
        // Same or newer version with differing content.
        return true
    }

    /** No usable identity: zero version and no hash. */
    val isZero: Boolean get() = version == 0L && normalizedHash == null

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_VERSION, version)
        hash?.let { put(KEY_HASH, it) }
        algorithm?.let { put(KEY_ALGORITHM, it) }
    }

    companion object {
        /** Baseline for configs that carry no identity. */
        val LEGACY = ConfigRevision(version = 0, hash = null)

        /**
         * Reads a revision from stored JSON. A missing, non-numeric, fractional, negative or
         * out-of-range version yields null; a blank hash or a non-integer algorithm is dropped.
         * A revision without identity ([isZero]) is returned as null.
         */
        fun fromJson(o: JSONObject?): ConfigRevision? {
            if (o == null) return null
            val version = (o.opt(KEY_VERSION) as? Number)?.let {
                try {
                    // Going through the decimal text accepts whole doubles: 3.0 gives 3, while 3.5
                    // or 1e19 throws from longValueExact and NaN fails to parse.
                    it.toString().toBigDecimalOrNull()?.takeIf { b -> b.signum() >= 0 }?.longValueExact()
                } catch (e: ArithmeticException) {
                    null
                }
            } ?: return null
            val hash = (o.opt(KEY_HASH) as? String)?.takeIf { it.isNotBlank() }
            // Unlike version, a whole double such as 2.0 fails toIntOrNull and is dropped.
            val algorithm = (o.opt(KEY_ALGORITHM) as? Number)?.toString()?.toIntOrNull()
            // Assemble unconditionally, then drop it if it carries no identity.
            return ConfigRevision(version = version, hash = hash, algorithm = algorithm).takeUnless { it.isZero }
        }

        private const val KEY_VERSION = "v"
        private const val KEY_HASH = "h"
        private const val KEY_ALGORITHM = "a"
    }
}
