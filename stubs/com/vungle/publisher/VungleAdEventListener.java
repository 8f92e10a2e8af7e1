// Stand-in for the Vungle SDK: the ad events.
package com.vungle.publisher;

import android.support.annotation.NonNull;

public interface VungleAdEventListener {
    void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart(@NonNull String placementReferenceId);

    void onUnableToPlayAd(@NonNull String placementReferenceId, String reason);

    void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable);
}
