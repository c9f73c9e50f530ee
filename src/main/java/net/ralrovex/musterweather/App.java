package net.ralrovex.musterweather;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application. Its screens share one analytics Tracker, made on first use.
 */
public class App extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
