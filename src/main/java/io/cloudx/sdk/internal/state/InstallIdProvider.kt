package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal
import io.cloudx.sdk.internal.util.randomUUID

/** A random id made on the first run of the SDK in this install and kept in [DeviceIdStore]. */
internal class InstallIdProvider(private val store: DeviceIdStore) : WarmSignal<String>() {
    @Synchronized
    override fun read(): String = store.getString(KEY) ?: randomUUID().also { store.putString(KEY, it) }

    companion object {
        private const val KEY = "install_id"
        private val singleton = ContextSingleton { InstallIdProvider(DeviceIdStore.instance(it)) }
        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
