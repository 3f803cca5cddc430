// Stand-in for the ad SDK, not the real one. It fetches nothing: loadAd keeps the request and posts
// onAdLoaded to the main thread, after which isLoaded is true; show reports onAdOpened and then
// onAdClosed at once, as an ad the user closes straight away, and the ad is no longer loaded.
// While a test sets noFill, each load reports onAdFailedToLoad instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    // Not in the SDK: set by a test, so that loads fail with error code 3 (no fill).
    public static boolean noFill;

    private AdListener adListener;
    private AdRequest lastAdRequest;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    // No ad is fetched, so the unit is not needed.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        lastAdRequest = adRequest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (noFill) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(3);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }

    // Not in the SDK: the request last passed to loadAd, for reading its extras.
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
