package io.cloudx.sdk.adapter

/**
 * What an adapter's load gets: it calls [tryStartNetworkRequest] before its network request goes
 * out, and sends none when that returns false (the load is no longer wanted).
 */
class CloudXAdapterLoadParams(val tryStartNetworkRequest: () -> Boolean)
