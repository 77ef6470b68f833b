/*
 * Presents one CloudX native ad as a fullscreen, non-cancelable dialog whose close button is gated
 * by a countdown. onCreate renders the ad through the loader into the cloudx_native_full layout,
 * sets up the touch-exclusion grid and calls bindViews. bindViews either shows the close button at
 * once for a skippable ad or starts the countdown. startCountdown posts tick on a main-thread
 * handler every 16 ms, and tick advances tickState until the close button appears, then stops
 * reposting. Once the views are bound, the owning NativeFullController, or any caller through
 * CountdownTarget, can restart the countdown.
 */
package ads.cloudx;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;

import common.NetworkFilter;

import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXNativeAdLoader;
import io.cloudx.sdk.CloudXNativeAdView;
import io.cloudx.sdk.CloudXNativeAdViewBinder;

import mygame.plugin.myads.util.GridForExcludeTouch;
import mygame.unity.plugin.R;

import ads.common.AdControllerBase;
import ads.common.CountdownTarget;

public class NativeFullDialog extends Dialog implements CountdownTarget {
    public Button closeButton;
    public ImageView closeImage;
    public CloudXNativeAdLoader loader;
    public CloudXAd ad = null;
    /**
     * Seconds before the close button is enabled; 0 or less enables it within a few ticks.
     */
    public int countdown = 3;
    /**
     * From isDelay: when true, the close button works immediately, unless another CountdownTarget
     * already holds AdControllerBase.current.
     */
    public boolean canSkip = false;
    public VideoController videoController = null;
    public GridForExcludeTouch touchGrid;
    public int excludeRows = 4;
    public int excludeColumns = 4;
    public String adNetworkFilter = "";
    public TextView countText;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable tickRunnable;
    public long lastTickTime = 0;
    /**
     * Countdown state read by tick: 0 counting, 10 and 11 a paused variant, 20 finished, and above
     * 20 close button shown.
     */
    public int tickState = 0;
    public String placement;
    public NativeFullController owner;

    /**
     * excludeRows and excludeColumns only configure the touch grid.
     */
    public NativeFullDialog(Context context, String placement, NativeFullController owner, CloudXNativeAdLoader nativeAdLoader, CloudXAd ad, int countdown, boolean isDelay, int excludeRows, int excludeColumns, String adNetworkFilter) {
        // Uses the platform fullscreen black theme without a title bar; the views are built later,
        // in onCreate.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.owner = owner;
        this.loader = nativeAdLoader;
        this.ad = ad;
        this.countdown = countdown;
        this.canSkip = isDelay;
        this.excludeRows = excludeRows;
        this.excludeColumns = excludeColumns;
        this.adNetworkFilter = adNetworkFilter;
        this.placement = placement;
    }

    @Override
    public void startCountdown() {
        if (closeButton != null) {
            closeImage.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setEnabled(false);
            tickState = 0;
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(countdown));

            if (tickRunnable == null) {
                tickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        tick(closeButton, countText);
                    }
                };
            }
            // Timer
            lastTickTime = System.currentTimeMillis();
            handler.postDelayed(tickRunnable, 16);
        }
    }

    /**
     * Example with countdown 3: at 1200 ms elapsed, remain is 1800 and (1800 + 999) / 1000 shows
     * 2. At 3000 ms, the text hides and state 20 follows; the next tick moves to 21, and the one
     * after that shows the enabled close button.
     */
    public final void tick(Button closeButton, TextView closeText) {
        // Terminal state: returning without a repost ends the loop.
        if (tickState > 20) {
            closeText.setVisibility(View.INVISIBLE);
            closeImage.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
            return;
        }

        long now = System.currentTimeMillis();
        if (tickState == 0) { // run
            long remain = countdown * 1000 - (now - lastTickTime);
            if (remain <= 0) {
                tickState = 20;
                lastTickTime = now;
                closeText.setVisibility(View.INVISIBLE);
            }
            else {
                closeText.setText(String.valueOf((remain + 999) / 1000L));
            }
        }
        else if (tickState == 10) { // pause before the remaining countdown
            long elapsed = now - lastTickTime;
            // The pause lasts 2 s for countdowns of 6 or more, otherwise 1 s. The overshoot past
            // the pause is carried into lastTickTime, so state 11 times from the exact end of the
            // pause; for example, elapsed 1030 with a 1 s pause sets lastTickTime 30 ms back.
            long pauseTime = countdown >= 6 ? 2000 : 1000;
            if (elapsed >= pauseTime) {
                tickState = 11;
                lastTickTime = now - (elapsed - pauseTime);
            }
        }
        else if (tickState == 11) {
            // Waits the countdown minus 2 seconds after the pause, then jumps straight to the
            // close-button state.
            if ((countdown - 2) * 1000 - (now - lastTickTime) <= 0) {
                tickState = 21;
            }
        }
        else if (tickState == 20 && now - lastTickTime >= 1) { // okay
            tickState = 21;
        }

        handler.postDelayed(tickRunnable, 16);
    }

    public final void bindViews(CloudXAd ad) {
        // The touch grid is shown only when the ad's network matches the filter string; with no
        // ad, it stays hidden.
        if (isNetworkMatch()) {
            touchGrid.setVisibility(View.VISIBLE);
        } else {
            touchGrid.setVisibility(View.INVISIBLE);
        }
        closeButton = findViewById(R.id.ad_close);
        countText = findViewById(R.id.tv_count);
        closeImage = findViewById(R.id.ad_imgclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Another fullscreen ad is already shown: fall back to the countdown
        if (canSkip) {
            CountdownTarget target = AdControllerBase.current;
            // onCreate claims AdControllerBase.current only when it is free, so a different holder
            // here means another ad already held the slot.
            if (target != null && target != this) {
                canSkip = false;
            }
        }

        if (canSkip) {
            countText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
            countText.setText("");
            closeImage.setVisibility(View.VISIBLE);
        } else {
            startCountdown();
        }
    }

    public final boolean isNetworkMatch() {
        if (ad != null) {
            return NetworkFilter.matches(ad.getNetworkName(), adNetworkFilter);
        } else return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hiding the navigation bars through WindowInsetsController needs API 30; a swipe shows
        // them briefly.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        // Claims the shared slot only if it is free; bindViews and the dismiss handlers read it to
        // decide skipping and whose countdown to restart.
        if (AdControllerBase.current == null) {
            AdControllerBase.current = this;
        }
        CloudXNativeAdViewBinder binder = new CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_full)
                .setTitleTextViewId(R.id.native_ad_title)
                .setBodyTextViewId(R.id.native_ad_body)
                .setIconImageViewId(R.id.native_ad_icon)
                .setMediaContentViewGroupId(R.id.native_ad_media_container)
                .setCallToActionButtonId(R.id.native_ad_cta)
                .setOptionsContentViewGroupId(R.id.native_ad_options)
                .setAdvertiserTextViewId(R.id.native_ad_advertiser)
                .setStarRatingContentViewGroupId(R.id.native_ad_star_rating)
                .build();
        CloudXNativeAdView nativeAdView = new CloudXNativeAdView(getContext(), binder);
        // The loader binds the ad's assets into a view built from the binder's ids; the touch grid
        // and close controls are then looked up in that content.
        loader.render(nativeAdView, ad);
        setContentView(nativeAdView);

        touchGrid = findViewById(R.id.ad_excluseflic);
        touchGrid.setGridSize(excludeRows, excludeColumns);
        touchGrid.setNetworkFilter(adNetworkFilter, false);

        bindViews(ad);
        // Back presses and outside touches do not close the dialog; closing goes through the close
        // button or a dismiss call.
        this.setCancelable(false);
    }
}
