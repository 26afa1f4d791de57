// Stand-in for the ads SDK's ad listener. RadioMain overrides a, b, d and e with no action; only
// onAdClosed does something there.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {}

    public void b() {}

    public void onAdClosed() {}

    public void d() {}

    public void e() {}
}
