// Stand-in for the Vungle SDK: after init with an app id an ad is playable for each placement
// given; playing one reports its start and then its end as a successful view, later on the main
// thread, and the placement's next ad is playable at once.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> playable = new HashSet<>();
    private final AdConfig globalAdConfig = new AdConfig();

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, final String appId, final String[] placements, final VungleInitListener listener) {
        playable.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onFailure(new IllegalArgumentException("No app id"));
                return;
            }
            for (String placement : placements)
                if (!TextUtils.isEmpty(placement))
                    playable.add(placement);
            listener.onSuccess();
        });
    }

    public void addEventListeners(VungleAdEventListener... added) {
        for (VungleAdEventListener listener : added)
            listeners.add(listener);
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public boolean isAdPlayable(String placement) {
        return playable.contains(placement);
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void playAd(final String placement, AdConfig config) {
        final boolean ready = isAdPlayable(placement);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                if (!ready) {
                    listener.onUnableToPlayAd(placement, "No ad");
                    continue;
                }
                listener.onAdStart(placement);
                listener.onAdEnd(placement, true, false);
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
