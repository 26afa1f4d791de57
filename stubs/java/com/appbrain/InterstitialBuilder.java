// Stand-in for AppBrain's interstitial builder: it only logs.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class InterstitialBuilder {

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        Log.i("AppBrain", "interstitial preloaded");
        return this;
    }

    /**
     * Only logs here; AppBrain's builder would display an interstitial.
     */
    public void show(Context context) {
        Log.i("AppBrain", "interstitial shown");
    }
}
