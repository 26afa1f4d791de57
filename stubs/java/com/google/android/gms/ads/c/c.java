// Stand-in for the ads SDK's initialisation listener (obfuscated name kept).
package com.google.android.gms.ads.c;

public interface c {
    void a(b status);
}
