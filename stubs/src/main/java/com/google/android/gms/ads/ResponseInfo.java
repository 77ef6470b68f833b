// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;
    private final Bundle extras = new Bundle();

    public ResponseInfo(AdapterResponseInfo loaded) { this.loaded = loaded; }
    public String getResponseId() { return responseId; }
    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }
    public Bundle getResponseExtras() { return extras; }
}
