package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import io.cloudx.sdk.CloudXRevenueData

/**
 * A source of impression-level revenue records: each [report]ed record goes to the sink the
 * ILRD service attached, tagged with the provider's [platform].
 */
internal abstract class IlrdProvider(val platform: Platform) {

    enum class Platform { AppLovin, LevelPlay, PublisherReported }

    /** The account the platform's records are reported under, if it has one. */
    open val accountName: String? = null

    @Volatile private var sink: ((IlrdProvider, CloudXRevenueData) -> Unit)? = null

    fun attach(sink: ((IlrdProvider, CloudXRevenueData) -> Unit)?) {
        this.sink = sink
    }

    /** Records that arrive while nothing is attached are dropped. */
    fun report(record: CloudXRevenueData) {
        sink?.invoke(this, record)
    }
}

/** Revenue of AppLovin MAX impressions, reported under the config's AppLovin account. */
internal class ApplovinIlrd(context: Context, override val accountName: String?) : IlrdProvider(Platform.AppLovin)

/** Revenue of LevelPlay impressions. */
internal class LevelPlayIlrd : IlrdProvider(Platform.LevelPlay)

/** Revenue the publisher reports itself as [CloudXRevenueData]. */
internal class PublisherReportedIlrd : IlrdProvider(Platform.PublisherReported)
