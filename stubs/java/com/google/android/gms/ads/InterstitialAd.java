// Stand-in for the ads SDK's interstitial ad. It logs what it is asked to do; a load request
// counts as loaded, and showing closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
        Log.i("Ads", "interstitial unit " + unitId);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial requested");
        // Counts as loaded at once; the SDK's ad is loaded only after an ad arrives.
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the interstitial, which closes at once. */
    public void show() {
        Log.i("Ads", "interstitial shown");
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
