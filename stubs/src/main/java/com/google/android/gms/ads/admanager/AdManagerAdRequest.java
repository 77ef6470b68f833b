// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    AdManagerAdRequest(String requestAgent) { super(requestAgent); }

    public static class Builder extends AdRequest.Builder {
        @Override public Builder setRequestAgent(String agent) { requestAgent = agent; return this; }
        @Override public AdManagerAdRequest build() { return new AdManagerAdRequest(requestAgent); }
    }
}
