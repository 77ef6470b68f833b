/*
 * Loads CloudX native ads into AdEntry records, one per ad unit id, and shows one of them as a
 * full-width overlay at the top or bottom of the activity. loadAd creates or reuses a loader per
 * id and marks the entry loaded when the SDK calls back. show takes the lowest-order loaded entry,
 * releases the previous ad, and renders the new one through renderAd and bindCloseButton. Show
 * events, clicks, paid events and dismissals go to the shared listener. hide can report the stored
 * revenue when no paid event arrived. After a click, a lifecycle hook hides the ad on the next
 * resume.
 */
package ads.cloudx;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import common.AdEntry;
import common.NetworkFilter;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXAdRevenueListener;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXNativeAdListener;
import io.cloudx.sdk.CloudXNativeAdLoader;
import io.cloudx.sdk.CloudXNativeAdView;
import io.cloudx.sdk.CloudXNativeAdViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.plugin.myads.adscloudx.AdsCloudX;
import mygame.plugin.myads.adscloudx.AdsCloudXIF;
import mygame.plugin.myads.util.GridForExcludeTouch;
import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.openad.MyAppLifecycle;
import mygame.unity.plugin.R;

import static mygame.plugin.myads.adscloudx.AdsCloudX.getNetAd;
import static mygame.plugin.myads.adscloudx.AdsCloudX.log;

public class NativeAdBanner implements MyAppLifecycle {
    public Activity activity;     // current activity
    public AdsCloudXIF listener;
    public String adsId;
    public long instanceId;        // unique id of this instance
    /**
     * Shared across instances: it holds the largest instanceId handed out so far.
     */
    public static long lastCreateTime = -1; // last created instanceId
    public static int reservedValue = -1;

    /**
     * The ad currently rendered; its loader is looked up by getAdUnitId() whenever it must be
     * destroyed.
     */
    public CloudXAd currentAd = null;
    /**
     * Keyed by the id passed to loadAd; renderAd fetches the loader by ad.getAdUnitId(), so the ad
     * to render must come from a loader already stored here.
     */
    public final Map<String, CloudXNativeAdLoader> loaders = new HashMap<>();

    /**
     * Grid size and network filter are passed to the exclude-touch grid on every render and
     * overwritten by each show call.
     */
    public int excludeRows = 4, excludeColumns = 4; // exclude at touch
    public String networkFilter = ""; // network filter to listen exclude

    /**
     * A position other than these two adds no vertical rule, so RelativeLayout keeps the ad at its
     * default top placement.
     */
    public final int positionBottom = 1, positionTop = 0;
    public float heightRatio = 0;
    public int position = 0;   // Top or bottom
    public float width = -1;   // ad width
    public boolean lifecycleRegistered = false;
    public boolean hideCloseButton = true;

    // need fire paid ev when close
    public String netName = "", revenuePrecision = "", adId = "";
    public double revenue;
    public boolean revenueReported;
    public boolean userClicked;

    /**
     * Set to 1 by the click callback and reset only by show; onActivityResume hides the ad while
     * it is 1.
     */
    public int clicked = 0;
    public boolean showOnResume = false;

    public final List<AdEntry> entries = new ArrayList<>();

    public NativeAdBanner(Activity act, String id, AdsCloudXIF listener) {
        activity = act;
        this.listener = listener;
        adsId = id;
        lifecycleRegistered = false;

        userClicked = false;
        revenueReported = false;

        // ensure id is unique
        instanceId = System.currentTimeMillis();
        // Keeps ids strictly increasing within a millisecond: three instances created at time 1000
        // get 1000, then 1001 (equal case), then 1002 (lastCreateTime 1001 is already ahead).
        if (lastCreateTime < instanceId) {
            lastCreateTime = instanceId;
        } else if (lastCreateTime == instanceId) {
            lastCreateTime = instanceId + 1;
            instanceId = lastCreateTime;
        } else {
            lastCreateTime += 1;
            instanceId = lastCreateTime;
        }

        log("bnclnt " + adsId + " creat" + " id=" + instanceId);
    }

    public CloudXNativeAdView nativeAdView = null;
    public ViewGroup container;
    public GridForExcludeTouch excludeTouchGrid;
    public RelativeLayout closeLayout;
    public Button closeButton;

    /**
     * -1 means the display metrics are not read yet; show reads them once and keeps them
     * afterwards.
     */
    public float density = -1, screenWidth = -1, screenHeight = -1;


    /**
     * Requires show to have set screenHeight first: with the -1 sentinel the height becomes
     * (int)(-0.45), which is 0. The container is created only once, fills the content area and is
     * reused for later ads; each call builds a new ad view.
     */
    public void renderAd(CloudXAd ad) {
        if (ad == null) return;

        if (container == null) {
            container = new RelativeLayout(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(container, layoutParams);
        }

        // ad takes 45% of the screen height
        float height = screenHeight * 45f / 100f;

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) height);

        CloudXNativeAdViewBinder viewBinder = new CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_collapse)
                .setTitleTextViewId(R.id.native_ad_title)
                .setBodyTextViewId(R.id.native_ad_body)
                .setIconImageViewId(R.id.native_ad_icon)
                .setMediaContentViewGroupId(R.id.native_ad_media_container)
                .setCallToActionButtonId(R.id.native_ad_cta)
                .setOptionsContentViewGroupId(R.id.native_ad_options)
                .setAdvertiserTextViewId(R.id.native_ad_advertiser)
                .setStarRatingContentViewGroupId(R.id.native_ad_star_rating)
                .build();

        nativeAdView = new CloudXNativeAdView(activity, viewBinder);

        // Lets the SDK fill the bound layout with this ad's assets before the close and grid views
        // are looked up inside it.
        loaders.get(ad.getAdUnitId()).render(nativeAdView, ad);

        excludeTouchGrid = nativeAdView.findViewById(R.id.ntcl_excluseflic);
        // The layout must contain these views; a missing grid would fail here.
        excludeTouchGrid.setGridSize(excludeRows, excludeColumns);
        excludeTouchGrid.setNetworkFilter(networkFilter, false);

        // Must run after excludeTouchGrid is assigned, because bindCloseButton sets that grid's
        // visibility.
        bindCloseButton(ad, nativeAdView);

        if (position == positionTop) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.topMargin = 0;
        } else if (position == positionBottom) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.bottomMargin = 0;
        }

        container.addView(nativeAdView, layoutParams);
        // Raises the overlay above any content views added to the activity after it.
        container.getParent().bringChildToFront(container);

    }

    /**
     * Without a network match and with hideCloseButton set, the close control stays invisible for
     * 1000 ms and the touch grid stays hidden. Otherwise the close control shows at once, and the
     * grid shows only for matching networks. The no-argument Handler uses the calling thread's
     * Looper.
     */
    public final void bindCloseButton(CloudXAd ad, View root) {
        closeLayout = root.findViewById(R.id.ntlo_close);
        closeButton = closeLayout.findViewById(R.id.ntcl_close);
        // listen close action button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        boolean inNetworkFilter = matchesNetworkList(ad);

        // check if ad network is in exclude list
        if (hideCloseButton && !inNetworkFilter) {
            closeLayout.setVisibility(View.INVISIBLE);
            excludeTouchGrid.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    closeLayout.setVisibility(View.VISIBLE);
                }
            }, 1000);
        } else {
            closeLayout.setVisibility(View.VISIBLE);
            if (inNetworkFilter) excludeTouchGrid.setVisibility(View.VISIBLE);
            else excludeTouchGrid.setVisibility(View.INVISIBLE);
        }
    }

    // load an ad for the given id
    public void loadAd(String id, int order, int maxCount) {
        // Ids shorter than 3 characters are reported as a load failure with an empty ad id.
        if (id == null || id.length() < 3) {
            log("bnclnt " + adsId + " load id not correct");
            listener.onLoadFail(6, adsId, "", "No ads id");
            return;
        }

        AdEntry entry = findEntry(id);

        if (entry == null) {
            entry = new AdEntry(id, order);
            entries.add(entry);
            sortEntries();
        } else if (entry.order != order) {
            entry.order = order;
            sortEntries();
        }

        // if loading-> return
        if (entry.loading || entry.loaded) {
            log("bnclnt " + adsId + " load=" + id + ", loading=" + entry.loading + ", loaded=" + entry.loaded);
            return;
        }


        log("bnclnt " + adsId + " load=" + id + " id=" + instanceId);
        entry.loading = true;
        entry.loaded = false;
        // loadTime holds the request start; success resets it to 0 and failure sets it to the
        // failure time.
        entry.loadTime = System.currentTimeMillis();

        // destroy current
        CloudXNativeAdLoader loader = currentAd == null ? null : loaders.get(currentAd.getAdUnitId());
        if (loader != null)
            loader.destroy(currentAd);
        currentAd = null;

        // prepare ad and render later

        AdEntry captured = entry;
        // One loader per ad id, created on its first load with listeners bound to that id's entry.
        // Later loads of the id reuse it and only call loadAd again.
        loader = loaders.get(id);
        if (loader == null) {
            loader = CloudX.createNativeAdLoader(activity, id);
            loaders.put(id, loader);
            loader.setNativeAdListener(new CloudXNativeAdListener() {
                @Override
                public void onNativeAdLoaded(CloudXNativeAdView adView, CloudXAd ad) {
                    String netName = getNetAd(ad.getNetworkName());

                    log("bnclnt " + adsId + " onloaded=" + id + " net=" + netName + ", va=" + ad.getRevenue());

                    captured.loading = false;
                    captured.loaded = true;
                    captured.loadTime = 0;
                    captured.failCount = 0;
                    captured.netName = netName;
                    // The ad object goes into the entry; show later reads it back through getData
                    // and casts it to CloudXAd.
                    captured.setData(ad);

                    listener.onLoaded(6, adsId, id, netName, ad.getRevenue());
                }

                @Override
                public void onNativeAdLoadFailed(String unitId, CloudXError cloudXError) {
                    // log loadFailReason and set the status to error.
                    log("bnclnt " + adsId + " onload id=" + id + " fail err=" + cloudXError.getCode() + "-" + cloudXError.getMessage());
                    captured.loading = false;
                    captured.loaded = false;
                    // Counts consecutive failures, because a successful load sets it back to 0.
                    captured.failCount = captured.failCount + 1; // increase fail count
                    captured.loadTime = System.currentTimeMillis();
                    listener.onLoadFail(6, adsId, id, cloudXError.getCode() + "-" + cloudXError.getMessage());
                }

                @Override
                public void onNativeAdClicked(CloudXAd ad) {
                    log("bnclnt " + adsId + " onAdClicked");
                    clicked = 1;
                    listener.onClick(6, adsId, id, captured.netName);

                    if (!userClicked) {
                        userClicked = true;
                    }
                }

                @Override
                public void onNativeAdExpired(CloudXAd ad) {
                    log("bnclnt " + adsId + " onNativeAdExpired");
                }

                @Override
                public void onNativeAdClosed(CloudXAd ad) {
                    log("bnclnt " + adsId + " onNativeAdClosed");
                }
            });

            loader.setRevenueListener(new CloudXAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(CloudXAd ad) {
                    log("bnclnt " + adsId + " onPaidEvent=" + ad.getRevenue());
                    // Marks revenue as sent, so hide does not report it a second time for this ad.
                    revenueReported = true;
                    String netName = getNetAd(ad.getNetworkName());
                    listener.onPaidEvent(6, adsId, ad.getAdUnitId(), netName, ad.getRevenuePrecision(), ad.getRevenue());
                }
            });

        }
        loader.loadAd();
    }

    // show the loaded ad at the given position
    public boolean show(int pos, int width, float heightRatio, boolean hideclose, boolean resume, int rows, int columns, String networknotclose) {
        log("bnclnt " + adsId + " show pos=" + pos + ", width=" + width + ", ishidebtclose=" + hideclose);
        position = pos;
        this.width = width;
        this.heightRatio = heightRatio;
        hideCloseButton = hideclose;
        showOnResume = resume;

        // Set before the result is known, so it stays true even when nothing can be shown.
        showing = true;

        excludeRows = rows;
        excludeColumns = columns;
        networkFilter = networknotclose;

        clicked = 0;

        if (density <= 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            density = dm.density;
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        // get current ad
        CloudXAd ad = null;
        AdEntry entry = getLoadedEntry();
        if (entry != null) {
            ad = (CloudXAd) entry.getData();
            adId = entry.id;
            revenuePrecision = ad.getRevenuePrecision();
            netName = entry.netName;
            revenue = ad.getRevenue();
            // A fresh ad starts unreported, which lets hide fire its revenue if the SDK sends
            // none.
            revenueReported = false;

            entry.markUsed();
        }

        if (ad != null) { // ok
            // destroy current
            if (container != null) {
                container.removeAllViews();
            }
            if (currentAd != null) {
                CloudXNativeAdLoader loader = loaders.get(currentAd.getAdUnitId());
                if (loader != null) {
                    loader.destroy(currentAd);
                }
            }
            currentAd = ad;
            userClicked = false;
            // currentAd is assigned only here, just before renderAd, so whenever it is non-null
            // the container already exists.
            renderAd(ad);
        }

        if (currentAd != null) {
            // Registers at most once per show/hide cycle, and only when the caller asked for the
            // resume behaviour.
            if (AppOpenManager.Instance != null && !lifecycleRegistered && resume) {
                lifecycleRegistered = true;
                AppOpenManager.Instance.registerMyAppLifecycle(this);
            }

            listener.onShowed(6, adsId, adId, netName);
            container.setVisibility(View.VISIBLE);
            container.getParent().bringChildToFront(container);
            return true;
        } else {
            return false;
        }
    }

    public boolean showing = false;

    /**
     * Dismissal and the fallback paid event fire only if the container was visible. A second hide
     * in a row therefore reports nothing, and the container is made invisible either way.
     */
    public void hide() {
        log("bnclnt " + adsId + " hide");
        showing = false;
        // fire pending revenue on close
        if (container != null) {
            if (container.getVisibility() == View.VISIBLE) {
                if (!revenueReported && AdsCloudX.isFireRevClose()) {
                    revenueReported = true;
                    listener.onPaidEvent(6, adsId, adId, netName, revenuePrecision, revenue);
                }

                listener.onDismissed(6, adsId, adId, netName);
            }
            container.setVisibility(View.INVISIBLE);
        }
        if (AppOpenManager.Instance != null && lifecycleRegistered) {
            lifecycleRegistered = false;
            AppOpenManager.Instance.unRegisterMyAppLifecycle(this);
        }
    }

    public boolean matchesNetworkList(CloudXAd ad) {
        if (ad != null) {
            // Returns false for a null ad; otherwise the result depends on the ad's network name
            // and the filter string from the last show.
            return NetworkFilter.matches(ad.getNetworkName(), networkFilter);
        }
        return false;
    }

    public boolean isAvailable() {
        // True also when only an already shown ad is held, because show can display it again.
        return (getLoadedEntry() != null || currentAd != null);
    }

    private AdEntry getLoadedEntry() {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getData() != null
                    && entries.get(i).loaded)
                return entries.get(i);
        }
        return null;
    }

    private AdEntry findEntry(String id) {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).id.compareTo(id) == 0) {
                return entries.get(i);
            }
        return null;
    }

    // ascending
    private void sortEntries() {
        Collections.sort(entries, (s1, s2) -> Integer.compare(s1.order, s2.order));
    }

    //////////////// implement MyAppLifecycle

    @Override
    public void onActivityResume(Activity act) {
        // Waits 400 ms after resume before hiding. hide unregisters this hook, so a single click
        // causes only one hide.
        if (clicked == 1) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hide();
                }
            }, 400);
        }
    }
}
