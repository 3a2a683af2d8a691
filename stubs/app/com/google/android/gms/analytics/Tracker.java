/*
 * Stand-in for Google Play services Analytics v4 com.google.android.gms.analytics.Tracker
 * (not served by any registry). Only the members GoogleAnalyticsTracker calls; hits are logged
 * with android.util.Log instead of being sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
    private static final String TAG = "GAv4";
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private double sampleRate = 100.0;
    private boolean autoActivityTracking = false;
    private boolean advertisingIdCollection = false;

    Tracker(GoogleAnalytics analytics, String trackingId)
    {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setSampleRate(double sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public void enableAutoActivityTracking(boolean enabled)
    {
        this.autoActivityTracking = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled)
    {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params)
    {
        Log.i(TAG, (analytics.isDryRun() ? "dry run " : "") + "hit for " + trackingId + " (sample rate " + sampleRate + "%): " + params);
    }
}
