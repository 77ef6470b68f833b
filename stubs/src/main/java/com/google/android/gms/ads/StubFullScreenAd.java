// Stand-in for Google Mobile Ads (play-services-ads, not served on Maven Central): only the members the project calls.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The stand-in's full-screen ad: show puts a plain screen over the activity and reports it shown,
 * its impression and what it earned (a value taken from the ad unit id); a tap on it is a click,
 * its Close button dismisses it. An ad shows once.
 */
public abstract class StubFullScreenAd {
    /** The tag of the Close button. */
    public static final String CLOSE_TAG = "stub-ad-close";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected StubFullScreenAd(String adUnitId) { this.adUnitId = adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    /** Shows the ad; [afterImpression] runs once it is on screen. */
    protected void showOver(Activity activity, Runnable afterImpression) {
        FullScreenContentCallback callback = fullScreenContentCallback != null ? fullScreenContentCallback : new FullScreenContentCallback() {};
        if (shown || activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(0, shown ? "The ad was already shown" : "The activity is finishing", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(0xFF1A237E);
        screen.setOnClickListener(v -> callback.onAdClicked());
        TextView label = new TextView(activity);
        label.setText("Test ad");
        label.setTextColor(Color.WHITE);
        screen.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(activity);
        close.setText("Close");
        close.setTag(CLOSE_TAG);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0xFFC62828);
        close.setPadding(24, 16, 24, 16);
        close.setOnClickListener(v -> {
            ((ViewGroup) screen.getParent()).removeView(screen);
            callback.onAdDismissedFullScreenContent();
        });
        screen.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StubAdServer.post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(3, "USD", 1000 + Math.floorMod(adUnitId.hashCode(), 1000)));
            }
            if (afterImpression != null) afterImpression.run();
        });
    }
}
