package ads.fullscreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.Arrays;

import common.NetworkFilter;

import ads.common.AdControllerBase;
import ads.common.CountdownTarget;
import ads.common.DismissCallback;

import mygame.plugin.myads.util.GridForExcludeTouch;
import mygame.unity.plugin.R;

/**
 * Shows one Facebook native ad full size in a container (title, body, call to action, icon and
 * media) under a touch-exclusion grid, with a close button that unlocks after a countdown. The
 * Facebook counterpart of NativeAdPresenter; FullscreenDialog shows one in its window.
 */
public class FullscreenLayout implements CountdownTarget {
    /** Facebook's name in the exclusion grid's list of networks. */
    public static final String NETWORK_NAME = "facebook";

    public Activity activity;
    public ViewGroup container;
    public NativeAd nativeAd;
    public int showSeconds;
    public boolean closeImmediately;
    public int excludeWidth, excludeHeight;
    public String excludeTag;
    public DismissCallback listener;
    /** What holds AdControllerBase.current for this view: itself, or the dialog that shows it. */
    public CountdownTarget slotHolder = this;

    public Button closeButton;
    public TextView countText;
    public ImageView closeImage;
    public Handler handler = new Handler(Looper.getMainLooper());
    public long startTime;
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /**
     * needRestore lets the first ad on screen close at once; fullscreen is the dialog's concern.
     */
    public FullscreenLayout(Activity activity, ViewGroup container, FbFullscreenAd owner, NativeAd nativeAd, int showSeconds, boolean needRestore,
                            int excludeWidth, int excludeHeight, String excludeTag, boolean fullscreen) {
        this.activity = activity;
        this.container = container;
        this.nativeAd = nativeAd;
        this.showSeconds = showSeconds;
        this.closeImmediately = needRestore;
        this.excludeWidth = excludeWidth;
        this.excludeHeight = excludeHeight;
        this.excludeTag = excludeTag;
    }

    public void setListener(DismissCallback listener) {
        this.listener = listener;
    }

    public void show() {
        // Claimed before the close button is set up, so the first ad finds itself and may close at once.
        if (AdControllerBase.current == null) {
            AdControllerBase.current = slotHolder;
        }
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.bringToFront();

        View view = LayoutInflater.from(activity).inflate(R.layout.cloudx_native_full, container, false);
        ((TextView) view.findViewById(R.id.native_ad_title)).setText(nativeAd.getAdHeadline());
        ((TextView) view.findViewById(R.id.native_ad_body)).setText(nativeAd.getAdBodyText());
        Button cta = view.findViewById(R.id.native_ad_cta);
        cta.setText(nativeAd.getAdCallToAction());
        ImageView icon = view.findViewById(R.id.native_ad_icon);
        MediaView media = new MediaView(activity);
        ((ViewGroup) view.findViewById(R.id.native_ad_media_container)).addView(media, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeAd.registerViewForInteraction(view, media, icon, Arrays.asList(cta, media, icon));
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        GridForExcludeTouch grid = view.findViewById(R.id.ad_excluseflic);
        grid.setGridSize(excludeWidth, excludeHeight);
        grid.setNetworkFilter(excludeTag, false);
        grid.setVisibility(NetworkFilter.matches(NETWORK_NAME, excludeTag) ? View.VISIBLE : View.INVISIBLE);

        closeButton = view.findViewById(R.id.ad_close);
        countText = view.findViewById(R.id.tv_count);
        closeImage = view.findViewById(R.id.ad_imgclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Only the first full-screen ad on screen may skip the countdown.
        if (closeImmediately && AdControllerBase.current != slotHolder) {
            closeImmediately = false;
        }
        if (closeImmediately) {
            countText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
            closeImage.setVisibility(View.VISIBLE);
        } else {
            startCountdown();
        }
    }

    @Override
    public void startCountdown() {
        // Does nothing before show; each call hides the close button and counts from the start.
        if (closeButton != null) {
            closeImage.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setEnabled(false);
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(showSeconds));
            startTime = System.currentTimeMillis();
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, 16);
        }
    }

    private void tick() {
        long remain = showSeconds * 1000L - (System.currentTimeMillis() - startTime);
        if (remain > 0) {
            // Rounded up: 1800 ms left shows 2.
            countText.setText(String.valueOf((remain + 999) / 1000));
            handler.postDelayed(tickRunnable, 16);
        } else {
            countText.setVisibility(View.INVISIBLE);
            closeImage.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
        }
    }

    public void close() {
        handler.removeCallbacks(tickRunnable);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
