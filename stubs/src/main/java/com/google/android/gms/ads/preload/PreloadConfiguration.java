// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdRequest;

public final class PreloadConfiguration {
    private final String adUnitId;
    private final AdRequest adRequest;
    private final int bufferSize;

    private PreloadConfiguration(String adUnitId, AdRequest adRequest, int bufferSize) {
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.bufferSize = bufferSize;
    }
    public String getAdUnitId() { return adUnitId; }
    public AdRequest getAdRequest() { return adRequest; }
    public int getBufferSize() { return bufferSize; }

    public static final class Builder {
        private final String adUnitId;
        private AdRequest adRequest;
        private int bufferSize = 1;

        public Builder(String adUnitId) { this.adUnitId = adUnitId; }
        public Builder setAdRequest(AdRequest request) { adRequest = request; return this; }
        public Builder setBufferSize(int size) { bufferSize = size; return this; }
        public PreloadConfiguration build() { return new PreloadConfiguration(adUnitId, adRequest, bufferSize); }
    }
}
