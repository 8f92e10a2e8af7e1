// Stand-in for Google Mobile Ads (AdMob): a load completes later on the main thread; show() puts
// the loaded ad in a full-screen dialog that closes by itself after three seconds (or with the
// back key), and its closing is reported with onAdClosed.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        View ad = new View(context);
        ad.setBackgroundColor(Color.rgb(0, 140, 70));
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setTitle("Ad " + adUnitId);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> {
            if (listener != null)
                listener.onAdClosed();
        });
        dialog.show();
        handler.postDelayed(dialog::dismiss, 3000);
    }
}
