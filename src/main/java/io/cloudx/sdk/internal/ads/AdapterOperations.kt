package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.ThreadUtils

/** Runs an adapter call on the thread the adapter asks for: posted to the main thread, or here. */
internal fun dispatchAdapterOperation(threadRequirement: CloudXAdapterThreadRequirement, operation: () -> Unit) {
    if (threadRequirement == CloudXAdapterThreadRequirement.MAIN) ThreadUtils.runOnMain(operation) else operation()
}

/** A copy of an adapter's event extras, so that later changes by the adapter do not reach the SDK. */
internal fun copyExtraInfo(extraInfo: Bundle?): Bundle? = extraInfo?.let(::Bundle)

/** The load's extras with an event's own extras over them; null when neither has any. */
internal fun mergeEventExtraInfo(base: Bundle?, event: Bundle?): Bundle? {
    if (base == null && event == null) return null
    return Bundle().apply {
        base?.let(::putAll)
        event?.let(::putAll)
    }
}

/** Destroys an adapter on the main thread, where network SDKs release their views. */
internal fun CloudXDestroyable.destroyOnMain() = ThreadUtils.runOnMain(::destroy)
