package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.WarmSignal
import java.util.concurrent.TimeUnit

/** The app set id from Google Play services; "" when it cannot be had. Blocks: read off the main thread. */
internal class AppSetIdProvider(private val context: Context) : WarmSignal<String>() {
    override fun read(): String = try {
        Tasks.await(AppSet.getClient(context).appSetIdInfo, 2, TimeUnit.SECONDS).id
    } catch (e: Exception) {
        CXLogger.w("AppSetIdProvider", "App set id unavailable: ${e.message}")
        ""
    }

    companion object {
        private val singleton = ContextSingleton { AppSetIdProvider(it) }
        fun instance(context: Context): AppSetIdProvider = singleton.get(context)
    }
}
