package mygame.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's app-level hooks shared by its ads: the app's orientation, the count of full-screen
 * native shows, and the resumes of the game activity, handed to every registered MyAppLifecycle.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    public static AppOpenManager Instance;
    public static int ntFullShows;

    public final Activity activity;
    private final List<MyAppLifecycle> lifecycles = new ArrayList<>();

    public AppOpenManager(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        Instance = this;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public int getAppOrient() {
        return activity.getResources().getConfiguration().orientation;
    }

    public void registerMyAppLifecycle(MyAppLifecycle lifecycle) {
        if (!lifecycles.contains(lifecycle)) lifecycles.add(lifecycle);
    }

    public void unRegisterMyAppLifecycle(MyAppLifecycle lifecycle) {
        lifecycles.remove(lifecycle);
    }

    public static void countNtFullShow(int count) {
        ntFullShows += count;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        // A copy, because a lifecycle may unregister itself while it is called.
        if (resumed == activity) {
            for (MyAppLifecycle lifecycle : new ArrayList<>(lifecycles)) lifecycle.onActivityResume(resumed);
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
    }
}
