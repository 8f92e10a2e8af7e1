// Stand-in for the Play Store's billing service, version 3: it answers unpaid. Billing is
// supported; nothing is owned; the purchase screen comes back canceled; consuming fails as not
// owned. Only hold(), a test's own call, makes it hold a purchase, with the signature given.
// The purchase screen is an intent that carries its answer in the store's bundle keys.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> purchases = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void hold(String purchaseJson, String signature) {
        purchases.add(purchaseJson);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku)
                .putExtra("DEVELOPER_PAYLOAD", developerPayload).putExtra("RESPONSE_CODE", USER_CANCELED);
        int held = indexOf("productId", sku);
        if (held >= 0)
            screen.putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchases.get(held))
                    .putExtra("INAPP_DATA_SIGNATURE", signatures.get(held));
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", OK);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return owned;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int held = indexOf("purchaseToken", purchaseToken);
        if (held < 0)
            return ITEM_NOT_OWNED;
        purchases.remove(held);
        signatures.remove(held);
        return OK;
    }

    private int indexOf(String key, String value) {
        for (int i = 0; i < purchases.size(); i++) {
            try {
                if (new JSONObject(purchases.get(i)).optString(key).equals(value))
                    return i;
            } catch (JSONException e) {
                // A purchase that is not JSON matches nothing.
            }
        }
        return -1;
    }
}
