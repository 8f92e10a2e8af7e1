// Stand-in for Google Mobile Ads (AdMob): the ad events that the plugin listens to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
