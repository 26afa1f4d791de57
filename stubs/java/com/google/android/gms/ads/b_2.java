// Stand-in for the ads SDK's ad listener (obfuscated name kept); c() is called when an ad closes.
package com.google.android.gms.ads;

public abstract class b_2 {
    public void a() {}

    public void b() {}

    public void c() {}

    public void d() {}

    public void e() {}
}
