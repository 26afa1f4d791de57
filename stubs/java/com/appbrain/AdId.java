// Stand-in for AppBrain's ad placement ids; g keeps the code's name.
package com.appbrain;

public class AdId {
    public static final AdId g = new AdId();
}
