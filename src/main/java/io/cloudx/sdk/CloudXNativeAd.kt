package io.cloudx.sdk

/** A loaded native ad's content, as its adapter holds it and a [CloudXNativeAdView] shows it. */
interface CloudXNativeAd
