/*
 * Loads an Audience Network native ad for one slot and shows it full screen, reporting each step
 * to the IFAdsFbMy manager with adCode 30 for full-screen slots, else 3. load splits an optional
 * bid off the placement id, and the listener sets the inherited loading and loaded flags. show
 * opens a FullscreenDialog, registers for app-lifecycle callbacks and covers display cutouts with
 * black bars. Dismissal unregisters, restarts any other current target's countdown, clears
 * AdControllerBase.current and calls release. Inset sizes, bar views and the current dialog and
 * layout are static, so all instances share them.
 */
package ads.fullscreen;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;

import ads.common.AdControllerBase;
import ads.common.CountdownTarget;
import ads.common.DismissCallback;

import mygame.plugin.myads.adsfb.AdsFbMy;
import mygame.plugin.myads.adsfb.IFAdsFbMy;
import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.openad.MyAppLifecycle;

public class FbFullscreenAd extends AdLoadState implements MyAppLifecycle {
    /**
     * Being final and false, this makes show always take the dialog path, so show never reaches
     * showLayout.
     */
    public final boolean useLayout = false;

    /**
     * -1 marks the insets as not yet measured; once measured they are kept for the rest of the
     * process.
     */
    public static int topInset = -1, bottomInset = -1, leftInset = -1, rightInset = -1;
    public static View topInsetView, bottomInsetView, leftInsetView, rightInsetView;
    public static ViewGroup insetRoot;

    /**
     * The last dialog and layout shown by any instance, used by dismissAll.
     */
    public static FullscreenDialog currentDialog;
    public static FullscreenLayout currentLayout;

    public int showSeconds = 3;
    public NativeAd nativeAd = null;

    public FullscreenDialog dialog = null;
    public ViewGroup layoutContainer = null;
    public FullscreenLayout layout = null;
    public String loadedAdId = "";

    public AdsFbMy adsFb;
    public int slotIndex;

    public boolean clicked = false;
    /**
     * 0 after showing, 1 after the first click, 2 once onActivityResume has scheduled the close;
     * this limits close-on-return to once per show.
     */
    public int clickState = 0;
    public boolean fullscreen;

    /**
     * Set at show time and consumed by the next resume, which restarts the countdowns.
     */
    public boolean needsRestore = false;
    public int adCode = 3;
    public boolean dismissOnResume = true;

    public FbFullscreenAd(Activity activity, String placeId, AdsFbMy adsFb, int idx, boolean full, IFAdsFbMy manager) {
        super();

        this.activity = activity;
        this.adsManager = manager;
        this.adId = placeId;

        this.adsFb = adsFb;
        this.slotIndex = idx;
        this.fullscreen = full;

        if (full) {
            adCode = 30;
        } else {
            adCode = 3;
        }
    }

    private void showDialog(int showSeconds, boolean needRestore, int excludeWidth, int excludeHeight, String excludeTag, boolean dismiss) {
        this.showSeconds = showSeconds;
        this.dismissOnResume = dismiss;

        // Showing needs both a NativeAd object and the loaded flag; a load still in progress
        // counts as not ready.
        if (this.nativeAd != null && this.loaded) {
            AdsFbMy.log("full nt " + this.adId + " showWidthDialog=" + this.loadedAdId + "exclude=" + excludeTag);
            this.dialog = new FullscreenDialog(this.activity, this, this.nativeAd, this.showSeconds, needRestore, excludeWidth, excludeHeight, excludeTag, fullscreen);
            AppOpenManager manager = AppOpenManager.Instance;
            if (manager != null) {
                // Registration means onActivityResume runs only while this ad is up; the dismiss
                // listener unregisters it.
                manager.registerMyAppLifecycle(this);
            }
            clickState = 0;
            needsRestore = needRestore;
            currentDialog = this.dialog;
            this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppOpenManager manager = AppOpenManager.Instance;
                    if (manager != null) {
                        manager.unRegisterMyAppLifecycle(FbFullscreenAd.this);
                    }
                    CountdownTarget currentTarget = AdControllerBase.current;
                    // The parameter named dialog hides the field here; any other current countdown
                    // target has its countdown restarted before the shared slot is cleared.
                    if (currentTarget != null && currentTarget != dialog) {
                        currentTarget.startCountdown();
                    }
                    AdControllerBase.current = null;

                    // release runs before onDismissed, so a load started from that callback is not
                    // refused by the loaded check.
                    FbFullscreenAd.this.release();
                    FbFullscreenAd.this.hideOverlay();
                    FbFullscreenAd.this.adsManager.onDismissed(adCode, FbFullscreenAd.this.adId, FbFullscreenAd.this.loadedAdId);
                }
            });
            // onShowed follows show(), and on API 28 or later the cutout bars are laid over after
            // the dialog opens.
            this.dialog.show();
            this.adsManager.onShowed(adCode, this.adId, this.loadedAdId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                applyDisplayCutout(this.activity);
            }
        } else {
            // With nothing loaded, the state is freed (a load in progress is left to finish) and
            // the failure is reported as "null ad". Nothing is shown.
            AdsFbMy.log("full nt " + this.adId + " showWidthDialog errrr");
            if (!this.loading) this.release();
            this.adsManager.onShowFail(adCode, this.adId, this.loadedAdId, "null ad");
        }
    }

    /**
     * Mirrors showDialog but attaches a FullscreenLayout to the overlay container made by
     * ensureOverlay, with its own dismiss callback.
     */
    private void showLayout(int showSeconds, boolean needRestore, int excludeWidth, int excludeHeight, String excludeTag, boolean dismiss) {
        this.showSeconds = showSeconds;
        this.dismissOnResume = dismiss;

        if (this.nativeAd != null && this.loaded) {
            AdsFbMy.log("full nt " + this.adId + " showWithLayout=" + this.loadedAdId + "exclude=" + excludeTag);
            ensureOverlay();
            this.layout = new FullscreenLayout(activity, layoutContainer, this, this.nativeAd, this.showSeconds, needRestore, excludeWidth, excludeHeight, excludeTag, fullscreen);
            AppOpenManager manager = AppOpenManager.Instance;
            if (manager != null) {
                manager.registerMyAppLifecycle(this);
            }
            clickState = 0;
            needsRestore = needRestore;
            currentLayout = this.layout;
            this.layout.setListener(new DismissCallback() {
                @Override
                public void onDismiss(Object dialog) {
                    AppOpenManager manager = AppOpenManager.Instance;
                    if (manager != null) {
                        manager.unRegisterMyAppLifecycle(FbFullscreenAd.this);
                    }
                    CountdownTarget currentTarget = AdControllerBase.current;
                    if (currentTarget != null && currentTarget != dialog) {
                        currentTarget.startCountdown();
                    }
                    AdControllerBase.current = null;

                    FbFullscreenAd.this.release();
                    FbFullscreenAd.this.hideOverlay();
                    FbFullscreenAd.this.adsManager.onDismissed(adCode, FbFullscreenAd.this.adId, FbFullscreenAd.this.loadedAdId);
                }
            });
            this.layout.show();
            this.adsManager.onShowed(adCode, this.adId, this.loadedAdId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                applyDisplayCutout(this.activity);
            }
        } else {
            AdsFbMy.log("full nt " + this.adId + " showWithLayout errrr");
            if (!this.loading) this.release();
            this.adsManager.onShowFail(adCode, this.adId, this.loadedAdId, "null ad");
        }
    }

    private void ensureOverlay() {
        // The overlay is created once per instance and reused; release only hides and empties it.
        if (this.layoutContainer == null) {
            this.layoutContainer = new FrameLayout(this.activity);
            ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.activity.addContentView(this.layoutContainer, lps);

            // A translationZ of 9999 dp keeps the overlay above other content views; at density
            // 2.0 that is 19998 px.
            this.layoutContainer.setTranslationZ(9999 * this.activity.getResources().getDisplayMetrics().density);
            this.layoutContainer.bringToFront();
        }
    }

    private void stopAll() {
        // Restarts the countdown on whichever of this instance's dialog and layout exist.
        if (dialog != null) dialog.startCountdown();
        if (layout != null) layout.startCountdown();
    }

    /**
     * Restarts the countdown of the last dialog and layout any instance showed, then forgets both.
     */
    public static void dismissAll() {
        if (currentDialog != null) {
            currentDialog.startCountdown();
            currentDialog = null;
        }
        if (currentLayout != null) {
            currentLayout.startCountdown();
            currentLayout = null;
        }
    }

    public void show(int showSeconds, boolean needRestore, int excludeWidth, int excludeHeight, String excludeTag, boolean dismiss) {
        if (useLayout)
            showLayout(showSeconds, needRestore, excludeWidth, excludeHeight, excludeTag, dismiss);
        else
            showDialog(showSeconds, needRestore, excludeWidth, excludeHeight, excludeTag, dismiss);
    }

    // Covers the display cutout areas with black bars while the ad is shown.
    public void applyDisplayCutout(Activity activity) {
        // Measured only once: the window switches to short-edges cutout mode and the safe insets
        // are read. With no insets or no cutout the values stay -1 and the next call tries again.
        if (topInset < 0) {
            WindowManager.LayoutParams wmlp = activity.getWindow().getAttributes();
            wmlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(wmlp);

            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    topInset = displayCutout.getSafeInsetTop();
                    bottomInset = displayCutout.getSafeInsetBottom();
                    leftInset = displayCutout.getSafeInsetLeft();
                    rightInset = displayCutout.getSafeInsetRight();

                    Log.d("mysdk", "top=" + topInset);
                    Log.d("mysdk", "bottom=" + bottomInset);
                    Log.d("mysdk", "left=" + leftInset);
                    Log.d("mysdk", "right=" + rightInset);
                }
            }
        }
        // The bar container is a full-screen RelativeLayout added to the activity once and shared
        // statically.
        if (insetRoot == null && activity != null) {
            insetRoot = new RelativeLayout(activity);
            ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(insetRoot, lps);
        }
        if (insetRoot == null) return;
        insetRoot.setVisibility(View.VISIBLE);
        // Each side gets a black bar sized to its inset, created on first need and reused; a side
        // with no inset hides its bar.
        if (topInset > 0) {
            if (topInsetView == null) {
                topInsetView = new View(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, topInset);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                insetRoot.addView(topInsetView, lp);
                topInsetView.setBackgroundColor(Color.BLACK);
            }
            topInsetView.setVisibility(View.VISIBLE);
        } else {
            if (topInsetView != null) {
                topInsetView.setVisibility(View.INVISIBLE);
            }
        }

        if (bottomInset > 0) {
            if (bottomInsetView == null) {
                bottomInsetView = new View(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomInset);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                insetRoot.addView(bottomInsetView, lp);
                bottomInsetView.setBackgroundColor(Color.BLACK);
            }
            bottomInsetView.setVisibility(View.VISIBLE);
        } else {
            if (bottomInsetView != null) {
                bottomInsetView.setVisibility(View.INVISIBLE);
            }
        }

        if (leftInset > 0) {
            if (leftInsetView == null) {
                leftInsetView = new View(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(leftInset, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                insetRoot.addView(leftInsetView, lp);
                leftInsetView.setBackgroundColor(Color.BLACK);
            }
            leftInsetView.setVisibility(View.VISIBLE);
        } else {
            if (leftInsetView != null) {
                leftInsetView.setVisibility(View.INVISIBLE);
            }
        }
        if (rightInset > 0) {
            if (rightInsetView == null) {
                rightInsetView = new View(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rightInset, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                insetRoot.addView(rightInsetView, lp);
                rightInsetView.setBackgroundColor(Color.BLACK);
            }
            rightInsetView.setVisibility(View.VISIBLE);
        } else {
            if (rightInsetView != null) {
                rightInsetView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void load(String placeId) {
        // A slot that is loading or still holds a loaded ad ignores new requests until a load
        // result or release clears the flags.
        if (loading || loaded) {
            AdsFbMy.log("full nt " + adId + " load=" + placeId + ", loading=" + loading + ", loaded=" + loaded);
            return;
        }

        AdsFbMy.log("full nt " + adId + " load=" + placeId);

        // The placement may carry a bid payload after the ";;;" separator.
        String bidPayload = "";
        String bidSeparator = ";;;";
        // For example "abc;;;bidtoken" gives placement "abc" and bid "bidtoken"; a second part of
        // 5 characters or fewer is dropped and the ad loads without a bid.
        if (placeId.contains(bidSeparator)) {
            String[] parts = placeId.split(bidSeparator);
            placeId = parts[0];
            if (parts.length >= 2) {
                String bid = parts[1];
                if (bid != null && bid.length() > 5) {
                    bidPayload = parts[1];
                }
            }
        }

        loading = true;
        loaded = false;
        // Any earlier ad object is destroyed before the new request replaces it.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAd = new NativeAd(this.activity, placeId);
        // An effectively final copy for the listener, so callbacks report the placement without
        // the bid suffix.
        String adUnit = placeId;

        NativeAdListener adListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                AdsFbMy.log("full nt " + adId + " finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                AdsFbMy.log("full nt " + adId + " onload id=" + adUnit + " fail err=" + adError.getErrorCode() + "-" + adError.getErrorMessage());
                // A failure clears both flags and drops the ad reference, leaving the slot idle so
                // a later load can retry.
                loading = false;
                loaded = false;
                nativeAd = null;
                adsManager.onLoadFail(adCode, adId, adUnit, (adError.getErrorCode() + "-" + adError.getErrorMessage()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdsFbMy.log("full nt " + adId + " onloaded");
                loading = false;
                loaded = true;
                // loadedAdId is set only here, so it names the last placement that loaded.
                loadedAdId = adUnit;
                adsManager.onLoaded(adCode, adId, loadedAdId);
            }

            @Override
            public void onAdClicked(Ad ad) {
                AdsFbMy.log("full nt " + adId + " onAdClicked");
                // Only the first click of a show moves clickState to 1, which arms the
                // close-on-resume path.
                if (clickState == 0) clickState = 1;
                adsManager.onClick(adCode, adId, loadedAdId);

                if (activity != null && !clicked) {
                    clicked = true;
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                AdsFbMy.log("full nt " + adId + " onAdImpression");
                clicked = false;
                adsManager.onImpresstion(adCode, adId, loadedAdId);
            }
        };

        NativeAdBase.NativeAdLoadConfigBuilder loadConfig = nativeAd.buildLoadAdConfig().withAdListener(adListener);
        // The bid is attached only when the parsed payload is longer than 5 characters.
        if (bidPayload.length() > 5) {
            loadConfig.withBid(bidPayload);
        }
        nativeAd.loadAd(loadConfig.build());
    }

    /**
     * Hides the shared cutout bars without removing them, so the next show only has to make them
     * visible.
     */
    public void hideOverlay() {
        if (insetRoot != null)
            insetRoot.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves loading untouched, so a request in flight still finishes and reports. The overlay
     * container stays attached for reuse, and the static currentLayout is cleared only when it
     * points at this instance's layout.
     */
    public void release() {
        loaded = false;

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (dialog != null) {
            dialog.cleanup();
        }
        dialog = null;

        if (this.layoutContainer != null) {
            this.layoutContainer.setVisibility(View.INVISIBLE);
            this.layoutContainer.removeAllViews();
        }

        if (currentLayout == layout) {
            currentLayout = null;
        }
        layout = null;
    }

    @Override
    public void onActivityResume(Activity activity) {
        if (layoutContainer != null) {
            // After 100 ms the overlay container is brought to the front of its parent again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewParent parent = layoutContainer.getParent();
                    parent.bringChildToFront(layoutContainer);
                }
            }, 100);
        }

        // needsRestore is one-shot: the first resume after showing clears it and restarts the
        // countdowns.
        if (needsRestore) {
            needsRestore = false;
            stopAll();
        }

        // Close the ad shortly after the user returns from a click.
        if (dismissOnResume && clickState == 1) {
            // Moving to 2 keeps later resumes from scheduling the close again.
            clickState = 2;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 600 ms the dialog is dismissed, which also fires its dismiss listener
                    // and its release, and release then runs once more on the already cleared
                    // fields.
                    if (FbFullscreenAd.this.dialog != null) {
                        FbFullscreenAd.this.dialog.dismiss();
                    }
                    if (FbFullscreenAd.this.layout != null) {
                        FbFullscreenAd.this.layout.close();
                    }

                    FbFullscreenAd.this.release();
                }
            }, 600);
        }
    }
}
