/*
 * Loads CloudX native ads into queue entries, one per ad unit id, and shows one full screen,
 * either as a NativeFullDialog or as a NativeAdPresenter inside a FrameLayout overlay added to the
 * activity. loadAd creates a CloudXNativeAdLoader per unit id, and its callbacks either mark the
 * entry loaded or count failures for a back-off. showWithDialog or showWithLayout then takes a
 * loaded entry, registers with AppOpenManager for resume events and hooks a dismiss callback. That
 * callback destroys the ad, clears state, and reports revenue and dismissal. The static
 * currentDialog and currentLayout let dismissAll reach whatever is on screen, and on API 28 and
 * newer black bars cover the display cutout areas.
 */
package ads.cloudx;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import common.AdEntry;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXAdRevenueListener;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXNativeAdListener;
import io.cloudx.sdk.CloudXNativeAdLoader;
import io.cloudx.sdk.CloudXNativeAdView;

import java.util.HashMap;
import java.util.Map;

import ads.common.AdControllerBase;
import ads.common.CountdownTarget;
import ads.common.DismissCallback;

import mygame.plugin.myads.adscloudx.AdsCloudX;
import mygame.plugin.myads.adscloudx.AdsCloudXIF;
import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.openad.MyAppLifecycle;

public class NativeFullController extends AdQueue implements MyAppLifecycle {
    public NativeFullDialog dialog = null;
    public NativeAdPresenter layout = null;
    public ViewGroup container = null;
    public boolean clicked = false;
    // 0 = shown, 1 = clicked, 2 = returned after click
    public int clickState = 0;
    /**
     * Set from the show call's delay flag; onActivityResume consumes it once by restarting the
     * countdown, so a skippable ad falls back to a countdown after the app comes back.
     */
    public boolean delayed = false;

    /**
     * Static so dismissAll can reach the ad on screen from any controller; resetState clears them
     * only while they still point at this controller's own dialog or layout.
     */
    public static NativeFullDialog currentDialog;
    public static NativeAdPresenter currentLayout;

    public CloudXAd currentAd = null;
    public boolean dismissOnResume = true;
    public int adPosition = 0;
    /**
     * Set by the revenue listener; if still false when the ad closes and
     * AdsCloudX.isFireRevClose() holds, the dismiss callback sends one fallback paid event built
     * from the shown ad's own revenue values.
     */
    public boolean paidReported = false;
    public int adIndex;
    public boolean autoShow;
    public String logTag;

    /**
     * The cutout insets are shared by all controllers: -1 means not yet known, and
     * applyCutoutInsets keeps retrying the query until the window reports a cutout, after which
     * the values are not read again.
     */
    public static long cutoutCheckTime = -1;
    public static int insetTop = -1, insetBottom = -1, insetLeft = -1, insetRight = -1;
    public ViewGroup rootLayout = null;
    public View topInsetView = null, bottomInsetView = null,
            leftInsetView = null, rightInsetView = null;
    public final boolean allowReload = false;
    /**
     * One loader per ad unit id, created on first load and reused; its listeners are attached only
     * at creation, and resetState and the activity-destroyed path destroy ads through the loader
     * found here.
     */
    public final Map<String, CloudXNativeAdLoader> loaders = new HashMap<>();

    /**
     * adIndex 3 and logTag tag every listener callback and log line from this controller; isDelay
     * is kept in autoShow, while the show methods take their own delay flag.
     */
    public NativeFullController(Activity activity, String adsId, int position, boolean isDelay, AdsCloudXIF listener) {
        adIndex = 3;
        this.activity = activity;
        this.listener = listener;
        this.adsId = adsId;
        adPosition = position;
        autoShow = isDelay;
        logTag = "fullnt";
    }

    /**
     * Releases the shown ad and its views. Each field is checked before use, so a second call
     * after a dismiss finds nothing left to destroy. The ad is destroyed through the loader keyed
     * by the ad's own unit id; if that loader is missing, the ad is only logged and dropped.
     */
    private void resetState() {
        active = false;

        if (currentAd != null) {
            CloudXNativeAdLoader loader = loaders.get(currentAd.getAdUnitId());
            if (loader != null) {
                loader.destroy(currentAd);
            } else {
                AdsCloudX.log("fullnt " + adsId + " hideNativeFull nativeAdLoader curr show null");
            }
            currentAd = null;
        }

        // Compare before clearing so a newer controller's dialog stays reachable by dismissAll.
        if (currentDialog == dialog) currentDialog = null;
        dialog = null;
        if (container != null) {
            // The container is hidden and emptied rather than removed, so ensureContainer reuses
            // the same overlay for the next ad.
            container.setVisibility(View.INVISIBLE);
            container.removeAllViews();
        }
        if (currentLayout == layout) currentLayout = null;
        layout = null;
    }

    /**
     * Rather than closing anything, calls startCountdown on the on-screen dialog and layout; for
     * NativeFullDialog this hides the close button and counts down again. The statics are cleared,
     * so a repeated call does nothing.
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

    /**
     * Routes to the dialog path; showWithLayout is the overlay alternative.
     */
    public void showWithDelay(int countdown, boolean mIsDelay, int excludeRows, int excludeColumns, String networkFilter, boolean dismissAfterClick) {
        showWithDialog(countdown, mIsDelay, excludeRows, excludeColumns, networkFilter, dismissAfterClick);
    }

    /**
     * Called after a show on API 28 and newer. The first successful read stores the safe insets in
     * the statics; later calls skip the query and only show or hide the bars. Example: a notch
     * giving top 80 and the other insets 0 yields one 80-pixel black bar aligned to the top and no
     * other bars.
     */
    public void applyCutoutInsets(Activity activity) {
        if (insetTop < 0) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Requested again on every call while the insets are still unknown, so each retry also
            // re-applies the short-edges mode.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);

            View decorView = activity.getWindow().getDecorView();
            View rootView = decorView.getRootView();
            WindowInsets insets = rootView.getRootWindowInsets();
            // Root insets are null while the view is not attached, and the cutout is null on
            // screens without one; in either case the statics stay -1 and the next call tries
            // again.
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    insetTop = cutout.getSafeInsetTop();
                    insetBottom = cutout.getSafeInsetBottom();
                    insetLeft = cutout.getSafeInsetLeft();
                    insetRight = cutout.getSafeInsetRight();
                    Log.d("mysdk", "top=" + insetTop);
                    Log.d("mysdk", "bottom=" + insetBottom);
                    Log.d("mysdk", "left=" + insetLeft);
                    Log.d("mysdk", "right=" + insetRight);
                }
            }

        }

        // The bar host is added once to the activity content and reused; hideRootLayout hides it
        // again on dismiss.
        if (rootLayout == null && activity != null) {
            rootLayout = new RelativeLayout(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(rootLayout, params);
        }

        // Cover the display cutout areas with black bars
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);

            // Each bar is created on first need with its inset as the thickness, and is hidden
            // when that inset is 0. The sizes set at creation stay valid because the insets are
            // not re-read once known.
            if (insetTop > 0) {
                if (topInsetView == null) {
                    topInsetView = new View(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insetTop);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    rootLayout.addView(topInsetView, params);
                    topInsetView.setBackgroundColor(Color.BLACK);
                }
                topInsetView.setVisibility(View.VISIBLE);
            } else if (topInsetView != null) {
                topInsetView.setVisibility(View.INVISIBLE);
            }

            if (insetBottom > 0) {
                if (bottomInsetView == null) {
                    bottomInsetView = new View(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insetBottom);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    rootLayout.addView(bottomInsetView, params);
                    bottomInsetView.setBackgroundColor(Color.BLACK);
                }
                bottomInsetView.setVisibility(View.VISIBLE);
            } else if (bottomInsetView != null) {
                bottomInsetView.setVisibility(View.INVISIBLE);
            }

            if (insetLeft > 0) {
                if (leftInsetView == null) {
                    leftInsetView = new View(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(insetLeft, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    rootLayout.addView(leftInsetView, params);
                    leftInsetView.setBackgroundColor(Color.BLACK);
                }
                leftInsetView.setVisibility(View.VISIBLE);
            } else if (leftInsetView != null) {
                leftInsetView.setVisibility(View.INVISIBLE);
            }

            if (insetRight > 0) {
                if (rightInsetView == null) {
                    rightInsetView = new View(activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(insetRight, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    rootLayout.addView(rightInsetView, params);
                    rightInsetView.setBackgroundColor(Color.BLACK);
                }
                rightInsetView.setVisibility(View.VISIBLE);
            } else if (rightInsetView != null) {
                rightInsetView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Registers or reorders the entry for adId, then starts a load unless one is running, the ad
     * is already loaded, or the back-off window after failures is still open. Results arrive
     * through the loader's listeners, which set loading and loaded on the entry and call
     * listener.onLoaded or onLoadFail.
     */
    public void loadAd(final String adId, int priority) {
        AdEntry entry = findEntry(adId);
        if (entry == null) {
            entry = new AdEntry(adId, priority);
            entry.loadTime = System.currentTimeMillis();
            entries.add(entry);
            sortEntries();
        } else if (entry.order != priority) {
            entry.order = priority;
            sortEntries();
        }

        if (!entry.loading && !entry.loaded) {

            // Back off after repeated load failures
            long long_time = 0;
            // The wait grows with failCount: 3 s for 1 to 2 failures, 5 s for 3 to 4, 7.5 s for 5
            // to 7, 7.5 s plus 1.5 s per failure above 7 for 8 to 15, and 30 s beyond that.
            // Example: failCount 10 gives 12 s, so a failure 5 s ago is refused without a request.
            if (entry.failCount > 0) {
                long now = System.currentTimeMillis();
                long_time = now;
                if (entry.failCount <= 2) long_time -= 3000;
                else if (entry.failCount <= 4) long_time -= 5000;
                else if (entry.failCount <= 7) long_time -= 7500;
                else if (entry.failCount <= 15) long_time -= 7500 + 1500 * (entry.failCount - 7);
                else long_time -= 30000;
                if (entry.lastFailTime > long_time) {
                    AdsCloudX.log(logTag + " " + adsId + " onload fail=3-load too many recently failed count=" + entry.failCount + ", del=" + (now - entry.lastFailTime));
                    entry.loading = false;
                    entry.loaded = false;
                    // Reported as a failure, but failCount is not raised, so repeated early calls
                    // do not lengthen the wait.
                    listener.onLoadFail(adIndex, adsId, adId, "1-too many recently failed");
                    return;
                }
            }

            AdsCloudX.log(logTag + " " + adsId + " load=" + adId + " adload=" + entry.loadTime);
            entry.loading = true;
            entry.loaded = false;
            // Stamped at request start; a success resets it to 0 and a failure overwrites it with
            // the failure time.
            entry.lastFailTime = System.currentTimeMillis();

            CloudXNativeAdLoader loader = loaders.get(adId);
            if (loader == null) {
                loader = CloudX.createNativeAdLoader(activity, adId);
                loaders.put(adId, loader);

                // The listeners capture this entry, so every later load of the same unit id, which
                // reuses the loader, reports into this same AdEntry object.
                final AdEntry finalAd = entry;
                loader.setNativeAdListener(new CloudXNativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(CloudXNativeAdView adView, CloudXAd cloudXAd) {
                        // A result arriving after the activity is destroyed is destroyed at once
                        // and the entry's counters are cleared, with no listener callback, so the
                        // queue sees neither a load nor a failure.
                        if (activity != null && activity.isDestroyed()) {
                            AdsCloudX.log(logTag + " " + adsId + " onloaded but activity destroy");
                            CloudXNativeAdLoader loader = loaders.get(adId);
                            if (loader != null) loader.destroy(cloudXAd);
                            finalAd.loading = false;
                            finalAd.loaded = false;
                            finalAd.lastFailTime = 0;
                            finalAd.failCount = 0;
                            return;
                        }

                        String netAd = AdsCloudX.getNetAd(cloudXAd.getNetworkName());
                        AdsCloudX.log(logTag + " " + adsId + " onloaded=" + adId + " net=" + netAd + ", va=" + cloudXAd.getRevenue());
                        finalAd.loading = false;
                        finalAd.loaded = true;
                        finalAd.lastFailTime = 0;
                        finalAd.failCount = 0;
                        finalAd.netName = netAd;
                        // The show methods read the ad back with getData and cast it to CloudXAd.
                        finalAd.setData(cloudXAd);
                        listener.onLoaded(adIndex, adsId, adId, netAd, cloudXAd.getRevenue());
                    }

                    @Override
                    public void onNativeAdLoadFailed(String unitId, CloudXError error) {
                        AdsCloudX.log(logTag + " " + adsId + " onload id=" + adId + " finalAdLoad=" + finalAd.loadTime + " fail err=" + error.getCode() + "-" + error.getMessage());
                        finalAd.loading = false;
                        finalAd.loaded = false;
                        // Feeds the back-off check at the start of the next loadAd.
                        finalAd.failCount++;
                        finalAd.lastFailTime = System.currentTimeMillis();
                        listener.onLoadFail(adIndex, adsId, adId, error.getCode() + "-" + error.getMessage());
                    }

                    @Override
                    public void onNativeAdClosed(CloudXAd cloudXAd) {
                        AdsCloudX.log(logTag + " " + adsId + " onNativeAdClosed");
                    }

                    @Override
                    public void onNativeAdExpired(CloudXAd cloudXAd) {
                        AdsCloudX.log(logTag + " " + adsId + " onNativeAdExpired");
                    }

                    @Override
                    public void onNativeAdClicked(CloudXAd cloudXAd) {
                        AdsCloudX.log(logTag + " " + adsId + " onAdClicked");
                        // Only the first click moves 0 to 1. onActivityResume acts on state 1 once
                        // and then sets 2, so repeated clicks lead to at most one close on return.
                        if (clickState == 0) {
                            clickState = 1;
                        }
                        listener.onClick(adIndex, adsId, adId, finalAd.netName);
                        if (activity != null && !clicked) clicked = true;
                    }
                });

                loader.setRevenueListener(new CloudXAdRevenueListener() {
                    @Override
                    public void onAdRevenuePaid(CloudXAd cloudXAd) {
                        AdsCloudX.log(logTag + " " + adsId + " onPaidEvent=" + cloudXAd.getRevenue());
                        // Suppresses the fallback paid event on dismiss for this showing.
                        paidReported = true;
                        String network = AdsCloudX.getNetAd(cloudXAd.getNetworkName());
                        listener.onPaidEvent(adIndex, adsId, cloudXAd.getAdUnitId(), network, cloudXAd.getRevenuePrecision(), cloudXAd.getRevenue());
                    }
                });
            }
            loader.loadAd();
        } else {
            AdsCloudX.log(logTag + " " + adsId + " load=" + adId + ", loading=" + entry.loading + ", loaded=" + entry.loaded);
        }
    }

    /**
     * Shows the next loaded entry in a NativeFullDialog; with no loaded entry, it clears state and
     * reports onShowFail with empty ids. currentDialog and currentAd are set and the dismiss
     * listener is attached before show, so dismissAll, resetState and the close path can all reach
     * this ad.
     */
    public final void showWithDialog(int countdown, boolean mIsDelay, int excludeRows, int excludeColumns, String networkFilter, boolean dismissAfterClick) {
        final AdEntry entry = getLoadedEntry();
        if (entry != null) {
            AdsCloudX.log(logTag + " " + adsId + " showWidthDialog=" + entry.id + ", isDelay=" + mIsDelay);

            CloudXNativeAdLoader loader = loaders.get(entry.id);
            final CloudXAd ad = (CloudXAd) entry.getData();

            dialog = new NativeFullDialog(activity, adsId, this, loader, ad, countdown, mIsDelay, excludeRows, excludeColumns, networkFilter);

            AppOpenManager appLifecycle = AppOpenManager.Instance;
            if (appLifecycle != null) appLifecycle.registerMyAppLifecycle(this);
            clickState = 0;
            this.delayed = mIsDelay;
            currentDialog = dialog;
            currentAd = ad;

            // On close: drop the resume hook, restart the countdown of another CountdownTarget
            // holding AdControllerBase.current, free the ad and views, and hide the cutout bars.
            // After that, send the fallback paid event if needed and report onDismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    AppOpenManager appLifecycle = AppOpenManager.Instance;
                    if (appLifecycle != null) appLifecycle.unRegisterMyAppLifecycle(NativeFullController.this);
                    CountdownTarget target = AdControllerBase.current;
                    // The check skips this dialog itself, which holds the slot when it claimed it
                    // in onCreate.
                    if (target != null && target != dialogInterface) target.startCountdown();
                    AdControllerBase.current = null;
                    resetState();
                    hideRootLayout();
                    if (!paidReported && AdsCloudX.isFireRevClose()) {
                        paidReported = true;
                        listener.onPaidEvent(adIndex, adsId, ad.getAdUnitId(), AdsCloudX.getNetAd(ad.getNetworkName()), ad.getRevenuePrecision(), ad.getRevenue());
                    }
                    listener.onDismissed(adIndex, adsId, entry.id, entry.netName);
                }
            });

            AppOpenManager.countNtFullShow(1);
            entry.markUsed();

            dialog.show();
            // Cleared for each showing, so the dismiss fallback can fire for this ad if the
            // network sends no paid event.
            paidReported = false;
            listener.onShowed(adIndex, adsId, entry.id, entry.netName);

            // DisplayCutout exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) applyCutoutInsets(activity);
        } else {
            AdsCloudX.log(logTag + " " + adsId + " showWidthDialog errrr");
            resetState();
            listener.onShowFail(adIndex, adsId, "", "", "null ad");
        }
    }

    /**
     * Same flow as showWithDialog, but a NativeAdPresenter draws the ad into the shared overlay
     * container, which is made visible before showNativeAd. Closing arrives through
     * DismissCallback instead of a dialog listener.
     */
    public final void showWithLayout(int countdown, boolean mIsDelay, int excludeRows, int excludeColumns, String networkFilter, boolean dismissAfterClick) {
        // dismissOnResume decides whether returning to the app after a click closes the ad; the
        // dialog path uses the last value set here, true by default.
        dismissOnResume = dismissAfterClick;
        final AdEntry entry = getLoadedEntry();
        if (entry != null) {
            AdsCloudX.log(logTag + " " + adsId + " showWithLayout=" + entry.id + ", isDelay=" + mIsDelay);

            CloudXNativeAdLoader loader = loaders.get(entry.id);
            final CloudXAd ad = (CloudXAd) entry.getData();

            // Creates the overlay on first use; later shows reuse it after resetState has emptied
            // it.
            ensureContainer();
            layout = new NativeAdPresenter(activity, container, adsId, this, loader, ad, countdown, mIsDelay, excludeRows, excludeColumns, networkFilter);

            AppOpenManager appLifecycle = AppOpenManager.Instance;
            if (appLifecycle != null) appLifecycle.registerMyAppLifecycle(this);
            clickState = 0;
            this.delayed = mIsDelay;
            currentLayout = layout;
            currentAd = ad;

            layout.setListener(new DismissCallback() {
                @Override
                public void onDismiss(Object dismissed) {
                    AppOpenManager appLifecycle = AppOpenManager.Instance;
                    if (appLifecycle != null) appLifecycle.unRegisterMyAppLifecycle(NativeFullController.this);
                    CountdownTarget target = AdControllerBase.current;
                    // dismissed is the object the presenter passes back; any other CountdownTarget
                    // holding the slot gets its countdown restarted.
                    if (target != null && target != dismissed) target.startCountdown();
                    AdControllerBase.current = null;
                    resetState();
                    hideRootLayout();
                    if (!paidReported && AdsCloudX.isFireRevClose()) {
                        paidReported = true;
                        listener.onPaidEvent(adIndex, adsId, ad.getAdUnitId(), AdsCloudX.getNetAd(ad.getNetworkName()), ad.getRevenuePrecision(), ad.getRevenue());
                    }
                    listener.onDismissed(adIndex, adsId, entry.id, entry.netName);
                }
            });

            AppOpenManager.countNtFullShow(1);
            entry.markUsed();

            container.setVisibility(View.VISIBLE);
            layout.showNativeAd();
            paidReported = false;
            listener.onShowed(adIndex, adsId, entry.id, entry.netName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) applyCutoutInsets(activity);
        } else {
            AdsCloudX.log(logTag + " " + adsId + " showWithLayout errrr");
            resetState();
            listener.onShowFail(adIndex, adsId, "", "", "null ad");
        }
    }

    @Override
    public boolean isActive() {
        // Reports whether a loaded ad is ready, not whether one is on screen.
        return getLoadedEntry() != null;
    }

    public final void ensureContainer() {
        if (container == null) {
            container = new FrameLayout(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(container, params);
            // A large translation Z, scaled by screen density, draws the overlay above its sibling
            // content views.
            container.setTranslationZ(9999f * activity.getResources().getDisplayMetrics().density);
            container.bringToFront();
        }
    }

    public void hideRootLayout() {
        if (rootLayout != null) rootLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts the countdown on whichever presentation this controller shows; when both are null,
     * nothing happens.
     */
    public final void dismissCurrent() {
        if (dialog != null) dialog.startCountdown();
        if (layout != null) layout.startCountdown();
    }

    @Override
    public void onActivityResume(Activity resumedActivity) {
        AdsCloudX.log(logTag + " " + adsId + " onActivityResume mIsDelay=" + delayed);
        if (container != null) {
            // After 100 ms, the overlay is raised again to the front of its parent, above siblings
            // added while the app was away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.getParent().bringChildToFront(container);
                }
            }, 100);
        }
        // A skippable ad loses its skip once the app returns: the flag is consumed and the
        // countdown starts.
        if (delayed) {
            delayed = false;
            dismissCurrent();
        }
        // Close the ad once the user comes back from a click
        if (dismissOnResume && clickState == 1) {
            // Moving to 2 before posting keeps a second resume from scheduling another close.
            clickState = 2;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog's dismiss callback also calls resetState; that second call finds
                    // the fields already cleared.
                    if (dialog != null) dialog.dismiss();
                    if (layout != null) layout.onCloseClicked();
                    resetState();
                }
            }, 600);
        }
    }
}
