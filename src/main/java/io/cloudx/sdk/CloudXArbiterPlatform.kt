package io.cloudx.sdk

/** The platform a [CloudXArbiterBid] comes from. */
enum class CloudXArbiterPlatform { CLOUDX, GAM, ADMOB, PUBMATIC, LEVELPLAY, CUSTOM }

/** How exact a custom bid's revenue is. */
enum class CloudXArbiterPrecision { EXACT, ESTIMATED, PUBLISHER_DEFINED }

/** Hears the winner of [CloudX.runArbiter]. */
fun interface CloudXArbiterListener {
    fun onArbiterResult(winner: CloudXArbiterBid?)
}
