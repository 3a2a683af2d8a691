/*
 * Stand-in for Google Play services Analytics v4 com.google.android.gms.analytics.GoogleAnalytics
 * (not served by any registry). Only the members GoogleAnalyticsTracker calls; no analytics service
 * behind it: trackers only log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance = null;
    private boolean dryRun = false;

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun)
    {
        this.dryRun = dryRun;
    }

    boolean isDryRun()
    {
        return dryRun;
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(this, trackingId);
    }
}
