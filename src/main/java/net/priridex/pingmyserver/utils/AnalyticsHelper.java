/*
 * Lazily creates one Google Analytics tracker per tracker name, caches it in a map, and uses the
 * app tracker to send screen-view hits.
 */
package net.priridex.pingmyserver.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.priridex.pingmyserver.R;

public class AnalyticsHelper {

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads can't both miss the map and build two trackers for one name;
     * every name gets a tracker built from the same global_tracker config.
     */
    synchronized public Tracker getTracker(TrackerName trackerId, Context context) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public void SendScreenName(String screenName, Context context)
    {
        Tracker tracker = getTracker(
                TrackerName.APP_TRACKER, context);
        // The name is set before sending so the built screen-view hit carries it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
