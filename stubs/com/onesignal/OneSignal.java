// Stand-in for the OneSignal push SDK, whose servers can't be reached here: it takes what it is
// given and does nothing with it.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static class Builder {
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            return this;
        }
    }

    private static final Builder initBuilder = new Builder();

    public static Builder getCurrentOrNewInitBuilder() {
        return initBuilder;
    }

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
    }
}
