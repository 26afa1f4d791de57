// Stand-in for the ads SDK's interstitial ad (obfuscated name kept). It logs what it is asked to
// do; a load request counts as loaded, and showing closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class i {
    private b_2 listener;
    private boolean loaded;

    public i(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        Log.i("Ads", "interstitial unit " + unitId);
    }

    /** Requests an interstitial. */
    public void a(d_2 request) {
        Log.i("Ads", "interstitial requested");
        loaded = true;
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Whether an interstitial is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the interstitial, which closes at once. */
    public void b() {
        Log.i("Ads", "interstitial shown");
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
