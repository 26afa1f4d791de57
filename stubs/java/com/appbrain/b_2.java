// Stand-in for AppBrain's ad placement ids (obfuscated names kept).
package com.appbrain;

public class b_2 {
    public static final b_2 g = new b_2();
}
