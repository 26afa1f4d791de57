// Stand-in for the ads SDK's banner view: it only logs the banner requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs, where the SDK loads a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested");
    }
}
