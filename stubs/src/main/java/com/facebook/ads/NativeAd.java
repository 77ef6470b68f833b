// Stand-in for Facebook Audience Network (com.facebook.ads, an ad service that is not rebuilt): only the members the project calls.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * One native ad of a placement. A load fails with the error that
 * facebook-ads/empty-placements.properties gives its placement id, else it fills with assets
 * computed from the placement id (and the bid payload of a bidding load). Listener calls come on
 * the main thread.
 */
public class NativeAd extends NativeAdBase implements Ad {
    private final String placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;
    private String bid;
    private boolean loaded, destroyed;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder() {
            @Override
            public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) {
                listener = adListener;
                return this;
            }

            @Override
            public NativeAdLoadConfigBuilder withBid(String bidPayload) {
                bid = bidPayload;
                return this;
            }

            @Override
            public NativeLoadAdConfig build() {
                return new NativeLoadAdConfig() {
                };
            }
        };
    }

    public void loadAd(NativeLoadAdConfig config) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                String error = emptyPlacements().getProperty(placementId);
                if (error != null) {
                    String[] codeAndMessage = error.split(" ", 2);
                    listener.onError(NativeAd.this, new AdError(Integer.parseInt(codeAndMessage[0]), codeAndMessage[1]));
                    return;
                }
                loaded = true;
                listener.onMediaDownloaded(NativeAd.this);
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdHeadline() {
        return loaded ? "Ad for " + placementId : null;
    }

    public String getAdBodyText() {
        return loaded ? (bid == null ? "Served from the waterfall of " : "Served by bid " + bid + " for ") + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn more" : null;
    }

    /**
     * Draws the media and the icon in colours taken from the ad, reports a click for each tap on a
     * clickable view, and one impression once view is on screen.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        if (!loaded) return;
        float hue = Math.abs((placementId + bid).hashCode() % 360);
        mediaView.setBackgroundColor(Color.HSVToColor(new float[]{hue, 0.6f, 0.9f}));
        iconView.setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[]{(hue + 180) % 360, 0.8f, 0.7f})));
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!destroyed) listener.onAdClicked(NativeAd.this);
                }
            });
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) listener.onLoggingImpression(NativeAd.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    private static Properties emptyPlacements() {
        Properties data = new Properties();
        try (InputStream in = NativeAd.class.getResourceAsStream("/facebook-ads/empty-placements.properties")) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in's placement data cannot be read", e);
        }
        return data;
    }
}
