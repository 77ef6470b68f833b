package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Describes an adapter to the SDK. An adapter publishes it as the Kotlin `object`
 * `<adapter package>.MetadataProvider`, which the SDK finds by reflection.
 */
abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int
    abstract val extras: Bundle
}
