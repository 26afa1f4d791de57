// Stand-in for AppBrain's analytics, under the name that the code uses: events are only logged.
package com.appbrain;

import android.util.Log;

public class f_2 {

    public static f_2 a() {
        return new f_2();
    }

    /** Sends an event with a value. */
    public void a(String event, int value) {
        Log.i("AppBrain", "event " + event + "=" + value);
    }
}
