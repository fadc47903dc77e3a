// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (19.x), which is not served here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * The stand-in has no ad service to set up, so there is nothing to do.
     */
    public static void initialize(Context context) {
    }
}
