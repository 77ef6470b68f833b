package io.cloudx.sdk

/**
 * What [CloudX.initialize] needs: the app key and, for engine plug-ins, the plug-in's version.
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?,
) {
    class Builder(private val appKey: String) {
        private var pluginVersion: String? = null

        fun setPluginVersion(pluginVersion: String?): Builder = apply { this.pluginVersion = pluginVersion }

        fun build(): CloudXInitializationConfiguration = CloudXInitializationConfiguration(appKey, pluginVersion)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String): Builder = Builder(appKey)
    }
}
