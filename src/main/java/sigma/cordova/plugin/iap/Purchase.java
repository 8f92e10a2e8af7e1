/*
 * Holds one purchase reported by the store. The constructor parses the JSON once for order id,
 * developer payload and purchase token, and keeps the raw JSON and signature unchanged. optString
 * makes missing fields read as empty strings, and invalid JSON makes the constructor throw.
 */
package sigma.cordova.plugin.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    /**
     * Package-private so that IabHelper can consume the purchase by this token.
     */
    final String mToken;
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
