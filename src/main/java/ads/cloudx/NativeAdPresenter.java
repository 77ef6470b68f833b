/*
 * Shows one already-loaded CloudX native ad full screen inside a given container and keeps its
 * close button hidden behind a countdown. showNativeAd renders the ad through the loader into a
 * layout described by a view binder, configures the exclusion grid, then calls bindViews.
 * bindViews finds the close controls and either enables closing at once or calls startCountdown.
 * The countdown is a Runnable reposted every 16 ms on a main-thread handler, moving the state
 * field forward until the close button appears. The static AdControllerBase.current is shared with
 * other ad controllers: the first presenter to show claims it, and only that one may skip the
 * countdown.
 */
package ads.cloudx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;

import common.NetworkFilter;

import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXNativeAdLoader;
import io.cloudx.sdk.CloudXNativeAdView;
import io.cloudx.sdk.CloudXNativeAdViewBinder;

import ads.common.AdControllerBase;
import ads.common.CountdownTarget;
import ads.common.DismissCallback;

import mygame.plugin.myads.util.GridForExcludeTouch;
import mygame.unity.plugin.R;

public class NativeAdPresenter implements CountdownTarget {

    public Button closeButton;
    public TextView countText;
    public Activity activity;
    public ViewGroup container;
    public CloudXAd ad = null;

    public DismissCallback listener;
    /**
     * Seconds before the close button appears; the constructor's showSeconds replaces this
     * default.
     */
    public int countSeconds = 3;
    public boolean closeImmediately = false;
    public NativeFullController owner;
    public String placementId;
    public CloudXNativeAdLoader adLoader;
    public VideoController videoController = null;
    /**
     * Cell counts passed to the exclusion grid's setGridSize; the constructor replaces both
     * defaults.
     */
    public int excludeWidth = 4;
    public int excludeHeight = 4;
    public String excludeTag = "";
    public GridForExcludeTouch excludeGrid;
    public ImageView closeImage;

    /**
     * Bound to the main looper so the ticks run on the UI thread and may touch views.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public long startTime = 0;
    /**
     * Countdown phase: 0 counts down, 10 then 11 form a pause-then-run sequence, 20 is a 1 ms
     * hold, and any value above 20 means the close button is shown and ticking has stopped.
     */
    public int state = 0;

    public Runnable tickRunnable;

    /**
     * Only stores the arguments; no view is created or touched until showNativeAd runs.
     */
    public NativeAdPresenter(Activity activity, ViewGroup container, String placementId, NativeFullController owner, CloudXNativeAdLoader loader, CloudXAd availableAd,
                             int showSeconds, boolean closeImmediate, int excludeWidth, int excludeHeight, String excludeTag) {
        super();

        this.activity = activity;
        this.container = container;
        this.owner = owner;
        this.adLoader = loader;
        this.ad = availableAd;
        this.countSeconds = showSeconds;
        this.closeImmediately = closeImmediate;
        this.excludeWidth = excludeWidth;
        this.excludeHeight = excludeHeight;
        this.excludeTag = excludeTag;
        this.placementId = placementId;
    }

    // Ticks every 16 ms; once the state passes 20 the close button becomes usable.
    private void updateCountdown(Button closeButton, TextView countText) {
        // Above 20 the close controls are revealed and no tick is reposted, which is what ends the
        // loop.
        if (state > 20) {
            countText.setVisibility(View.INVISIBLE);
            closeImage.setVisibility(View.VISIBLE);

            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
        } else {
            long current = System.currentTimeMillis();
            if (state == 0) {
                long total = countSeconds * 1000;
                long remain = total - (current - startTime);
                if (remain <= 0) {
                    // Reaching zero hides the number and restarts startTime for the short state-20
                    // hold before the button shows.
                    state = 20;
                    startTime = current;
                    countText.setVisibility(View.INVISIBLE);
                } else {
                    // Remaining time is rounded up to whole seconds: with 3 s and 1200 ms elapsed,
                    // remain is 1800 and (1800 + 999) / 1000 shows 2.
                    countText.setText(String.valueOf((remain + 999) / 1000));
                }
            } else if (state == 10) {
                long elapsed = current - startTime;
                long pauseTime = 1000;

                // The pause is 1000 ms, or 2000 ms when the countdown is 6 s or longer.
                if (countSeconds >= 6) pauseTime = 2000;

                if (elapsed >= pauseTime) {
                    state = 11;
                    // Overshoot carries into state 11: with a 2000 ms pause and 2050 ms elapsed,
                    // startTime is set 50 ms back, so the next phase already counts that time.
                    startTime = current - (elapsed - pauseTime);
                }
            } else if (state == 11) {
                // State 11 lasts countSeconds minus 2 seconds, for example 4000 ms for 6; at 2 or
                // less it ends on its first tick.
                int phaseTime = (countSeconds - 2) * 1000;

                long elapsed = current - startTime;
                long remain = phaseTime - elapsed;

                if (remain <= 0) {
                    state = 21;
                }
            } else if (state == 20) {
                long elapsed = current - startTime;
                long pauseTime = 1;
                if (elapsed >= pauseTime) {
                    state = 21;
                }
            }

            // Every state up to 21 reposts the tick, so the button appears on the first tick after
            // the state exceeds 20.
            handler.postDelayed(tickRunnable, 16);
        }
    }

    private boolean isExcludedNetwork() {
        // Without an ad or a network name the grid stays hidden; otherwise NetworkFilter decides
        // from the name and excludeTag.
        if (ad == null || ad.getNetworkName() == null) {
            return false;
        }
        return NetworkFilter.matches(ad.getNetworkName(), excludeTag);
    }

    @Override
    public void startCountdown() {
        // Until bindViews has found the views this does nothing. It hides the close controls,
        // resets to state 0 and shows the full count.
        if (closeButton != null) {
            closeImage.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setEnabled(false);
            state = 0;
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(countSeconds));

            // The Runnable is created once and reused, so a later call posts the same callback
            // again.
            if (tickRunnable == null) {
                tickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown(closeButton, countText);
                    }
                };
            }

            // startTime is taken here, so the first tick measures from this call.
            startTime = System.currentTimeMillis();
            handler.postDelayed(tickRunnable, 16);
        }
    }

    public void setListener(DismissCallback listener) {
        this.listener = listener;
    }

    /**
     * Requires excludeGrid, which showNativeAd sets before calling this; the grid is visible only
     * for an excluded network.
     */
    public final void bindViews(View container) {
        if (isExcludedNetwork()) excludeGrid.setVisibility(View.VISIBLE);
        else excludeGrid.setVisibility(View.INVISIBLE);

        closeButton = container.findViewById(R.id.ad_close);
        countText = container.findViewById(R.id.tv_count);
        closeImage = container.findViewById(R.id.ad_imgclose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        // Only the first shown ad may skip the countdown.
        if (closeImmediately) {
            CountdownTarget current = AdControllerBase.current;
            // A different target in AdControllerBase.current means this presenter was not the
            // first shown, so it falls back to the countdown.
            if (current != null && current != this) {
                closeImmediately = false;
            }
        }

        if (closeImmediately) {
            countText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
            countText.setText("");
            closeImage.setVisibility(View.VISIBLE);
        } else {
            startCountdown();
        }
    }

    /**
     * Without a listener a click does nothing; otherwise the listener receives this presenter and
     * handles the dismissal.
     */
    public void onCloseClicked() {
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    public void showNativeAd() {
        // Claims the shared slot only when it is empty, so an earlier presenter keeps it.
        if (AdControllerBase.current == null) {
            AdControllerBase.current = this;
        }

        // The container is emptied so it holds only this ad, then raised above its siblings.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.bringToFront();

        // Maps each native asset to a view id in the cloudx_native_full layout so render can fill
        // them.
        CloudXNativeAdViewBinder viewBinder = new CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_full)
                .setTitleTextViewId(R.id.native_ad_title)
                .setBodyTextViewId(R.id.native_ad_body)
                .setIconImageViewId(R.id.native_ad_icon)
                .setMediaContentViewGroupId(R.id.native_ad_media_container)
                .setCallToActionButtonId(R.id.native_ad_cta)
                .setOptionsContentViewGroupId(R.id.native_ad_options)
                .setAdvertiserTextViewId(R.id.native_ad_advertiser)
                .setStarRatingContentViewGroupId(R.id.native_ad_star_rating)
                .build();

        CloudXNativeAdView view = new CloudXNativeAdView(activity, viewBinder);
        adLoader.render(view, ad);


        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(view, lps);

        // The exclusion grid exists only once the rendered layout has been added, and it must be
        // configured before bindViews reads it.
        excludeGrid = view.findViewById(R.id.ad_excluseflic);
        excludeGrid.setGridSize(excludeWidth, excludeHeight);
        excludeGrid.setNetworkFilter(excludeTag, false);

        bindViews(view);
    }
}
