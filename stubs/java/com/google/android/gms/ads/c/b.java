// Stand-in for the ads SDK's initialisation status (obfuscated name kept).
package com.google.android.gms.ads.c;

public class b {
}
