package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/** Why a renderer's WebView can no longer show its creative. */
internal sealed class RendererError(val message: String) {
    class RenderProcessGone(component: String) : RendererError("$component: the WebView's render process is gone")

    class MainFrameLoadFailed(component: String, description: String, url: String, errorCode: Int?) :
        RendererError("$component: main frame $url failed to load: $description ($errorCode)")

    /** A renderer failure, never a dead ad: its cause is a [RendererPresentationFailure]. */
    fun toCloudXError(): CloudXError =
        CloudXError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED, message, RendererPresentationFailure(message))
}

/** The error a renderer gives when it cannot present its creative. */
internal fun rendererPresentationError(): CloudXError =
    CloudXError(
        CloudXErrorCode.ADAPTER_DISPLAY_FAILED,
        cause = RendererPresentationFailure("The renderer could not present the creative"),
    )
