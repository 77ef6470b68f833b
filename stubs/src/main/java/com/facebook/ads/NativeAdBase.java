// Stand-in for Facebook Audience Network (com.facebook.ads, an ad service that is not rebuilt): only the members the project calls.
package com.facebook.ads;

/** The load configuration types of a native ad. */
public abstract class NativeAdBase {
    /** What one load uses: its listener and, for a bidding load, the bid payload. */
    public interface NativeLoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeAdLoadConfigBuilder withBid(String bidPayload);

        NativeLoadAdConfig build();
    }
}
