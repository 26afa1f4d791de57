// Stand-in for the ads SDK's ad request and its builder (obfuscated names kept).
package com.google.android.gms.ads;

public class d_2 {

    public static class a {
        /** Builds the request. */
        public d_2 a() {
            return new d_2();
        }
    }
}
