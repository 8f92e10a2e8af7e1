// Stand-in for the Facebook SDK, whose servers can't be reached here: it takes what it is given
// and does nothing with it.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void setApplicationId(String applicationId) {
    }

    public static void sdkInitialize(Context context) {
    }
}
