// Stand-in for the ad SDK: MobileAds entry point; nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** Plain stand-in: there is nothing to initialize. */
public class MobileAds {

    /**
     * Empty; the real call starts the ad SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
