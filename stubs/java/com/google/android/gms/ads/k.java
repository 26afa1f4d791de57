// Stand-in for the ads SDK's entry point (obfuscated name kept): initialising logs and calls back.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.c.b;
import com.google.android.gms.ads.c.c;

public class k {
    /** Initialises the SDK. */
    public static void a(Context context, c listener) {
        Log.i("Ads", "initialised");
        listener.a(new b());
    }
}
