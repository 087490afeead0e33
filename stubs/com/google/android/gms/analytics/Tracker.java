// Stand-in for a Google Analytics tracker: not the real SDK; only the members this project calls, and they send nothing.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
