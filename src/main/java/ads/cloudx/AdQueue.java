/*
 * Tracks one ad slot's candidate AdEntry records and two flags, active and disabled, which
 * together decide whether the slot can take a new request. sortEntries keeps the list ascending by
 * order, so getLoadedEntry returns the lowest-order entry that has both data and the loaded flag.
 */
package ads.cloudx;

import android.app.Activity;

import common.AdEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mygame.plugin.myads.adscloudx.AdsCloudXIF;

import static mygame.plugin.myads.adscloudx.AdsCloudX.log;

public class AdQueue {
    public Activity activity;     // current activity
    public AdsCloudXIF listener;
    public String adsId;

    public boolean disabled = false;
    public boolean active;
    public String placement = "";

    public final List<AdEntry> entries = new ArrayList<>();

    public AdQueue() {
        active = false;
    }

    /**
     * Matches the id exactly through String.compareTo and returns null when no entry has it.
     */
    public AdEntry findEntry(String id) {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).id.compareTo(id) == 0) {
                return entries.get(i);
            }
        return null;
    }

    public boolean isAvailable() {
        return !active && !disabled;
    }

    public void clear() {
        log(adsId + " clear");
        // A disabled queue keeps its active flag as it is, so clear does not make it available
        // again.
        if (active && !disabled) {
            active = false;
        }
    }

    /**
     * Scans in list order, so the result depends on sortEntries having run after the last insert
     * or reorder.
     */
    public AdEntry getLoadedEntry() {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getData() != null
                    && entries.get(i).loaded)
                return entries.get(i);
        }
        return null;
    }

    public boolean isActive() {
        return active;
    }

    // ascending by order
    public void sortEntries() {
        Collections.sort(entries, (s1, s2) -> Integer.compare(s1.order, s2.order));
    }
}
