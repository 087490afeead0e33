// Stand-in for the AdWords conversion tracking SDK: not the real SDK; only the member this project calls, and it reports nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
    }
}
