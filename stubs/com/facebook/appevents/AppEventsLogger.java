// Stand-in for the Facebook app events logger: not the real SDK; only the member this project calls, and it does nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
