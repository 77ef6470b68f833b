package mygame.plugin.myads.adsfb;

import android.util.Log;

/**
 * The game's Facebook ads manager, handed to each FbFullscreenAd it creates; its ads log through it.
 */
public class AdsFbMy {
    public static void log(String msg) {
        Log.d("mysdk", "mysdk ads fb " + msg);
    }
}
