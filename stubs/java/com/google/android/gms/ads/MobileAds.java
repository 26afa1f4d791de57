// Stand-in for the ads SDK's entry point: initialising logs and calls back.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "initialised");
        listener.onInitializationComplete(new InitializationStatus());
    }
}
