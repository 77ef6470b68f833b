// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize size) { adSize = size; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener listener) { adListener = listener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Loads on the main thread: a fill shows a plain coloured view and reports an impression value. */
    public void loadAd(AdRequest request) {
        StubAdServer.post(() -> {
            if (destroyed) return;
            LoadAdError error = StubAdServer.check(adUnitId);
            AdListener listener = adListener;
            if (error != null) {
                if (listener != null) listener.onAdFailedToLoad(error);
                return;
            }
            responseInfo = StubAdServer.filled();
            setBackgroundColor(Color.rgb(66, 133, 244));
            if (listener != null) listener.onAdLoaded();
        });
    }

    /** Called when the view is shown: impression, then its paid event. */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (responseInfo == null) return;
        if (adListener != null) adListener.onAdImpression();
        if (paidListener != null) paidListener.onPaidEvent(new AdValue(1, "USD", 1000));
    }

    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; adListener = null; paidListener = null; }
}
