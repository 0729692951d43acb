package com.alleno.oneshot_android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. Holds the one analytics tracker that every screen reports to.
 */
public class SharedApplication extends Application {

    private Tracker mTracker;

    /**
     * Made on first use, then shared.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
