/*
 * Bridges a game plugin to the CloudX ad SDK. It initializes the SDK and keeps one native
 * full-screen controller and one native banner per caller-chosen name in concurrent maps. Load,
 * show and hide calls are forwarded to those objects on the activity's UI thread, and ad events
 * reach the caller through the AdsCloudXIF listener handed to each one created here. Work from
 * other threads can be queued with callToUnityByOtherThread and drained by runQueuedRunnables on a
 * dedicated thread. Grid and excluded-area settings live in fields that are read when a scheduled
 * show runs, so they must be set before that point to take effect.
 */
package mygame.plugin.myads.adscloudx;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import ads.cloudx.NativeAdBanner;
import ads.cloudx.NativeFullController;

import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXInitializationConfiguration;
import io.cloudx.sdk.CloudXInitializationListener;
import io.cloudx.sdk.CloudXLogLevel;
import io.cloudx.sdk.CloudXSdkConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.openad.MyAppLifecycle;

public class AdsCloudX {
    /**
     * Static, so the flag is shared by every instance and by the static log method; it is set
     * through setLog.
     */
    public static final String LOG_TAG = "mysdk";
    public static boolean loggingEnabled;
    /**
     * Keyed by the caller's name; each name maps to one banner, which is created on its first load
     * (or on a show of an unknown name) and reused afterwards.
     */
    public ConcurrentHashMap<String, NativeAdBanner> nativeClAds= new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, NativeFullController> nativeFullAds= new ConcurrentHashMap<>();
    public Activity activity;
    public MyAppLifecycle appLifecycle=null;
    public AdsCloudXIF listener;
    public String extraInfo = "";
    /**
     * Static and read through isFireRevClose; both Initialize and setLogicFireRev overwrite it, so
     * the later call wins.
     */
    public static boolean fireRevWhenClose;
    public static boolean isFireRevClose() {
        return fireRevWhenClose;
    }
    /**
     * Rows, columns and excluded-area string passed to each full-screen show; overwritten by
     * setCfAreaExcluseFlicAsFull.
     */
    public int ntFullRows=4;
    public int ntFullColumns=4;
    public String ntFullAreaExcluse="";

    /**
     * Same grid settings for native banners, passed to every showNativeCl and overwritten by
     * setCfAreaExcluseFlicAscl.
     */
    public int ntclRows=4;
    public int ntclColumns=4;
    public String ntclAreaExcluse="";

    /**
     * Turns null into an empty string so callers can concatenate or compare the result without a
     * null check.
     */
    public static String getNetAd(String val) {
        if (val!=null){
            return val;
        }else {
            return "";
        }
    }

    public static void log(String msg){
        if(loggingEnabled)
            Log.d(LOG_TAG,"mysdk ads cloudx "+msg);
    }
    public AdsCloudX(Activity act, AdsCloudXIF listener){
        activity = act;
        this.listener=listener;
        // Constructs a new AppOpenManager only when none exists or the existing one is bound to a
        // different activity, so building this class again with the same activity keeps the
        // current one.
        if (AppOpenManager.Instance == null || AppOpenManager.Instance.activity != act) new AppOpenManager(act);

        // The no-argument Handler binds to the calling thread's looper, so the constructor must
        // run on a thread that has one. The cutout call is limited to API 28 and later, where
        // DisplayCutout exists.
        new Handler().postDelayed(() -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                applyCutoutInsets(activity);
            }
        }, 10000); // apply cutout settings after 10 seconds
    }

    /**
     * Starts SDK initialization asynchronously; the callbacks only log the outcome, and
     * fireRevWhenClose is set at once without waiting for them.
     */
    public void Initialize(String key, boolean mIsFireRevWhenClose) {
        log("Initialize");
        CloudXInitializationConfiguration initConfig = CloudXInitializationConfiguration.builder(key).build();
        CloudX.initialize(activity, initConfig, new CloudXInitializationListener() {
            @Override
            public void onInitialized(CloudXSdkConfiguration configuration) {
                Log.d(LOG_TAG, "mysdk ads cloudx SDK initialized successfully");
            }
            @Override
            public void onInitializationFailed(CloudXError error) {
                Log.e(LOG_TAG, "mysdk ads cloudx Failed to initialize CloudX SDK: " + error.getMessage());
            }
        });

        fireRevWhenClose=mIsFireRevWhenClose;
    }
    // Waits for queued runnables and runs them until the activity is gone
    public final void runQueuedRunnables() {
        // This loop blocks the calling thread, so run it on a dedicated thread and never the UI
        // thread. Each wake-up runs the queued runnables in order; the wait ends every second to
        // check the activity. An exception from a runnable is printed and the loop keeps going.
        while (activity!=null && !activity.isDestroyed()) {
            synchronized (runnableLock) {
                try {
                    // Waiting only on an empty queue means items added before this thread took the
                    // lock are not missed. wait releases runnableLock so producers can add items,
                    // but the runnables themselves run while the lock is held, so producers block
                    // until the batch finishes.
                    if (pendingRunnables.isEmpty()) runnableLock.wait(1000);
                    while (!pendingRunnables.isEmpty()) pendingRunnables.remove(0).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //--------------------------------------------------------------------------
    public void setLog(boolean flag){
        // Lowers the SDK's minimum log level to DEBUG only when enabling; turning logging off
        // changes just the local flag.
        loggingEnabled=flag;
        if (loggingEnabled) CloudX.setMinLogLevel(CloudXLogLevel.DEBUG);
    }

    public void setTestDevices(String data){
        if (data!=null){
            String[] adsSplits = data.split(",");
            List<String> adsArray=new ArrayList<>();
            for (int i = 0; i < adsSplits.length; i++) {
                adsArray.add(adsSplits[i]);
            }
            int pos=adsArray.size();

            // Any string longer than one character turns logging on; for example "a,b" enables it,
            // while "x" or "" does not.
            if (data.length()>1)
                setLog(true);
        }
    }

    /**
     * Static, so the cutout mode is applied once per process even when several instances or
     * activities are created.
     */
    public static boolean cutoutConfigured;
    // Lets the window draw into the display cutout area (once)
    public final void applyCutoutInsets(final Activity activity) {
        if (!cutoutConfigured) {
            cutoutConfigured = true;
            // The attributes object is changed in place and then passed back to setAttributes,
            // which is what makes the window apply the new SHORT_EDGES mode.
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(activity.getWindow().getAttributes());
            final WindowInsets rootInsets = activity.getWindow().getDecorView().getRootView().getRootWindowInsets();
            if (rootInsets != null) {
                final DisplayCutout cutout = rootInsets.getDisplayCutout();
                if (cutout != null) {
                    final int cutoutBottom=cutout.getSafeInsetBottom();
                    final int cutoutTop=cutout.getSafeInsetTop();
                }
            }
        }
    }
    // Queue of runnables handed over from other threads
    public Object runnableLock = new Object();
    /**
     * Guarded by runnableLock: every access in this class is inside a block synchronized on it,
     * because ArrayList has no locking of its own.
     */
    public List<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Callable from any thread; the runnable later runs on whichever thread is inside
     * runQueuedRunnables, not on the caller's. Without the notify, the consumer would pick the
     * item up only after its one-second wait times out.
     */
    public void callToUnityByOtherThread(Runnable r) {
        synchronized (runnableLock) {
            pendingRunnables.add(r);
            runnableLock.notify();// + без этого не начнет
        }
    }

    // ------------ FULL interface ------------
    public void loadNativeFull(String name,String pl,int priority){
        log("fullnt "+name+" loadNativeFull="+pl+", idx="+priority);
        NativeFullController cur;
        // Creates one controller per name, using the orientation from AppOpenManager (or 0 when no
        // manager exists), and reuses it for later loads under the same name.
        if (!nativeFullAds.containsKey(name)) {
            int orientation=0;
            AppOpenManager appOpenManager= AppOpenManager.Instance;
            if (appOpenManager!=null) orientation=appOpenManager.getAppOrient();

            cur=new NativeFullController(activity, name, orientation, false, listener);
            nativeFullAds.put(name,cur);
        }else cur=nativeFullAds.get(name);

        NativeFullController fcur = cur; // effectively final copy for the lambda
        // The load itself runs on the UI thread; this method returns before it starts.
        activity.runOnUiThread(() -> fcur.loadAd(pl, priority));
    }

    public void setCfAreaExcluseFlicAsFull(int rows, int columns, String area){
        log("full nt setCfAreaExcluseFlicAsFull rows="+rows+", columns="+columns+", area="+area);
        ntFullRows =rows;
        ntFullColumns =columns;
        ntFullAreaExcluse =area;
    }

    /**
     * Returns true when a show was scheduled, and false when the name is unknown or its controller
     * is not active.
     */
    public boolean showNativeFull(String name,int countdown,int delay,boolean isShowAfterCodeClose){
        log("fullnt "+name+" showNativeFull");
        NativeFullController nativeAd;
        if (nativeFullAds.containsKey(name)){
            nativeAd= nativeFullAds.get(name);
            if (nativeAd.isActive()) {
                // Delays up to 10 ms show at once on the UI thread with the second showWithDelay
                // argument false. Larger delays are posted to the main looper for that many
                // milliseconds with it true; for example, 500 shows about half a second later.
                // Grid fields are read when the task runs, not when this method is called.
                if (delay <= 10) {
                    activity.runOnUiThread(() ->
                            nativeFullAds.get(name).showWithDelay(countdown,false,ntFullRows, ntFullColumns,ntFullAreaExcluse,isShowAfterCodeClose));
                } else {
                    Handler mainHandler = new Handler(activity.getMainLooper());
                    mainHandler.postDelayed(() -> nativeFullAds.get(name).showWithDelay(countdown,true,ntFullRows, ntFullColumns,ntFullAreaExcluse,isShowAfterCodeClose), delay);
                }
                return true;
            }else{
                log("fullnt "+name+" showNativeFull not ad 4 show");
            }
        }else{
            log("fullnt "+name+" showNativeFull not pl");
        }
        return false;
    }

    //------------- BANER interface ------------
    public void setCfAreaExcluseFlicAscl(int rows, int columns, String area,int percent){
        // Values take effect for banner shows whose UI-thread task runs after this call.
        log("setCfAreaExcluseFlicAscl rows="+rows+", columns="+columns+", area="+area);
        ntclRows =rows;
        ntclColumns =columns;
        ntclAreaExcluse =area;
    }

    /**
     * Reuses the banner registered under name, or creates and registers one, then calls loadAd on
     * the UI thread with order and maxCount passed through.
     */
    public void loadNativeCl(String name, String pl,int order,int maxCount){
        log("bnclnt "+name+" loadNativeCl id="+pl+", idx="+order);
        NativeAdBanner nativeAd;
        if (nativeClAds.containsKey(name)) {
            nativeAd= nativeClAds.get(name);
        } else {
            nativeAd=new NativeAdBanner( activity,name, listener);
            nativeClAds.put(name,nativeAd);
        }
        activity.runOnUiThread(()-> nativeAd.loadAd(pl,order,maxCount));
    }

    /**
     * Returns true only when a banner for name exists and reports available. An unknown name gets
     * a new banner registered but not loaded, so a later loadNativeCl with that name reuses it.
     */
    public boolean showNativeCl(String name, int gravity, int percentWidth, float customPos, boolean hideClose, boolean resume){
        if (nativeClAds.containsKey(name)) {
            if (nativeClAds.get(name).isAvailable()){
                log("bnclnt "+name+" showNativeCl pos="+gravity+", w="+percentWidth+", dx="+customPos);
                activity.runOnUiThread(()-> nativeClAds.get(name).show(gravity,percentWidth,customPos,hideClose,resume, ntclRows,ntclColumns,ntclAreaExcluse));
                return true;
            }else{
                log("bnclnt "+name+" showNativeCl not show pos="+gravity+", w="+percentWidth+", dx="+customPos);
            }
        }else {
            log("bnclnt "+name+" showNativeCl not pl pos="+gravity+", w="+percentWidth+", dx="+customPos);
            NativeAdBanner nativeAd=new NativeAdBanner( activity,name, listener);
            nativeClAds.put(name,nativeAd);
        }
        return false;
    }

    public void hideNativeCl(){
        log("bnclnt hideNativeCl");

        // Hides every registered banner whatever its name; the ConcurrentHashMap iterator does not
        // fail if banners are added while it runs.
        activity.runOnUiThread(()-> {
            Iterator<Map.Entry<String, NativeAdBanner>> it = nativeClAds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, NativeAdBanner> pair = it.next();
                pair.getValue().hide();
            }
        });
    }
    public int dpToPx(Context context, int dp) {
        // Multiplies by display density and rounds to nearest; for example, 10 dp at density 2.75
        // gives 27.5, which rounds to 28.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public void setLogicFireRev(int fire) {
        // Only 1 enables firing revenue on close; any other value, such as 0 or 2, disables it.
        fireRevWhenClose = fire==1;
        Log.d(LOG_TAG, "mysdk ads cloudx setLogicFireRev=" + fire
                + "mIsFireRevWhenClose=" + fireRevWhenClose);
    }
    public void targetingAdContent(boolean child,boolean underAge,int type) {
        // The user is marked age-restricted when either flag is true.
        CloudX.setIsAgeRestrictedUser(child || underAge);
    }
}
