package io.cloudx.sdk

/** What a rewarded ad gives the user: [amount] of [label], as the network reports it. */
data class CloudXReward(val label: String, val amount: Int)
