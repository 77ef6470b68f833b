/*
 * Tracks one ad slot's load status with two flags: idle means neither loading nor loaded, and
 * clear resets loaded only when no load is running.
 */
package ads.fullscreen;

import android.app.Activity;

import mygame.plugin.myads.adsfb.AdsFbMy;
import mygame.plugin.myads.adsfb.IFAdsFbMy;

public class AdLoadState {
    public Activity activity;
    public String adId;
    public IFAdsFbMy adsManager;
    public boolean loading = false;
    public boolean loaded = false;

    public boolean isIdle() {
        return !loaded && !loading;
    }

    public void clear() {
        AdsFbMy.log(adId + " clear");
        if (loaded && !loading)
            loaded = false;
    }

    public boolean isLoaded(){
        return loaded;
    }
}
