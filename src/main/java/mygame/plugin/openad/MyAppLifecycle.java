package mygame.plugin.openad;

import android.app.Activity;

/**
 * An ad that wants to hear when the game activity comes back, e.g. after a click took the user away.
 */
public interface MyAppLifecycle {
    void onActivityResume(Activity activity);
}
