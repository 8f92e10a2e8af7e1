// Stand-in for Google Mobile Ads (AdMob), whose servers can't be reached here: no set-up needed.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
