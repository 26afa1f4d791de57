// Stand-in for AppBrain's interstitial builder (obfuscated name kept): it only logs.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class j_2 {

    public static j_2 a() {
        return new j_2();
    }

    /** Sets the placement. */
    public j_2 a(b_2 placement) {
        return this;
    }

    /** Preloads the interstitial. */
    public j_2 a(Context context) {
        Log.i("AppBrain", "interstitial preloaded");
        return this;
    }

    /** Shows the interstitial. */
    public void b(Context context) {
        Log.i("AppBrain", "interstitial shown");
    }
}
