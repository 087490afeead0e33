// Stand-in for the MoPub conversion tracker: not the real SDK; only the members this project calls, and it reports nothing.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    public MoPubConversionTracker() {
    }

    public void reportAppOpen(Context context) {
    }
}
