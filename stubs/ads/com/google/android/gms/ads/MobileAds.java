/*
 * Stand-in for the mobile ads service (not rebuilt here): it lets the app's code run, and no ad
 * ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
