/*
 * Stand-in for Google's ad SDK, which needs Google Play services and Google's servers: nothing
 * is set up, and no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "ads stand-in: no ads are served for " + applicationId);
    }
}
