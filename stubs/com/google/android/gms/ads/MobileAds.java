// Stand-in for the ad SDK: MobileAds entry point; nothing is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** Plain stand-in: initialization only records that it happened. */
public class MobileAds {

    private static boolean initialized;

    public static void initialize(Context context, String appId) {
        initialized = true;
    }
}
