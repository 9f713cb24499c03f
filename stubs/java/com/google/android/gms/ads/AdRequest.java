// Stand-in for Google Mobile Ads' AdRequest: every load answers "no fill" unless a test sets fillForTests.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /** Set only by tests: loads then fill. */
    public static boolean fillForTests;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Answers a load on the main looper: the ad when filled, else a "no fill" error. */
    public <T> void answer(AdLoadCallback<T> callback, T ad) {
        boolean fill = fillForTests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }
}
