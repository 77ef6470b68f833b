package io.cloudx.sdk.internal.rustcore.tokens

/** The registered token for this payload text, or a standalone one when unknown. */
val String.payloadTok: CoreToken
    get() = CoreTokens.forText(this)

/** Token view of this nullable string payload; `null` stays `null`. */
val String?.payloadTokOrNull: CoreToken?
    get() = this?.let(CoreTokens::forText)

/**
 * A standalone token carrying this text (empty collapses to [CoreToken.EMPTY]).
 * Not a registry lookup; use [CoreTokens.forText] for that.
 */
val String.tok: CoreToken
    get() = CoreToken.of(this)
