// Stand-in for the event bus under its obfuscated name: it logs each call and hands it on to
// greenrobot EventBus.
package org.a.a;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class c {
    private static final c bus = new c();

    /** The default bus. */
    public static c a() {
        return bus;
    }

    /** Registers a subscriber. */
    public void a(Object subscriber) {
        Log.i("EventBus", "register " + subscriber.getClass().getSimpleName());
        EventBus.getDefault().register(subscriber);
    }

    /** Unregisters a subscriber. */
    public void b(Object subscriber) {
        Log.i("EventBus", "unregister " + subscriber.getClass().getSimpleName());
        EventBus.getDefault().unregister(subscriber);
    }
}
