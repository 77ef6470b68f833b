// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    private final String requestAgent;

    protected AdRequest(String requestAgent) { this.requestAgent = requestAgent; }
    public String getRequestAgent() { return requestAgent; }

    public static class Builder {
        protected String requestAgent;
        public Builder setRequestAgent(String agent) { requestAgent = agent; return this; }
        public AdRequest build() { return new AdRequest(requestAgent); }
    }
}
