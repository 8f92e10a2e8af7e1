// Stand-in for the Facebook SDK's app events: it does nothing with what it is given.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
