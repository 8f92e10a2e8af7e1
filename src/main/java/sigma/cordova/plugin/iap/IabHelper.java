/*
 * Wraps version 3 of the store's billing service for one app. The constructor keeps the
 * application context and the base64 key, and startSetup binds the service. Purchase, query and
 * consume calls all go through mService, so they need that setup to have connected first.
 * launchPurchaseFlow records a request code and listener that handleActivityResult later matches
 * and clears. Query and consume call the service on the calling thread and post only their
 * listener calls to the main thread. Every purchase reported by the purchase flow or the inventory
 * query first passes the verified signature check, and dispose unbinds the service.
 */
package sigma.cordova.plugin.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service, version 3. A purchase is reported only
 * when its signature verifies against the app's base64 RSA public key.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Reported when a service call throws. IABHELPER_VERIFICATION_FAILED is reported when the
     * store answers OK but the signature check fails.
     */
    static final int IABHELPER_ERROR = -1001;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * Sent with every service call; "inapp" limits every call to one-time products rather than
     * subscriptions.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Query and consume post their listener calls through this, so those listeners run on the main
     * thread whichever thread made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect or dispose. If it is null,
     * launchPurchaseFlow and queryInventoryAsync end in their catch blocks and report
     * IABHELPER_ERROR.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Together with mPurchaseListener this describes the one pending purchase flow.
     * launchPurchaseFlow sets both, and handleActivityResult matches the code and clears the
     * listener, so a result is delivered at most once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding and package lookups from holding any single
        // activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and reports whether it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so that dispose can unbind this same connection.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Answers 0 when the store supports in-app items for this package; a thrown
                    // remote error becomes IABHELPER_ERROR instead.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_ERROR;
                }
                // Called only after mService is assigned, so a success result means the other
                // calls can already reach the service.
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // The package is set explicitly because bindService rejects an implicit service intent
        // that carries only an action on Android 5.0 and later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means nothing was bound and no connection callback will follow, so the
        // failure is reported here with code 6.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR));
    }

    /**
     * Calling this a second time does no harm, because the null check skips the unbind. Clearing
     * the listener makes a late purchase result return false from handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for sku's buy intent, with extraData as developer payload, and starts its
     * purchase screen; the answer comes back through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData becomes the developer payload, and the store returns it inside the
            // purchase JSON that Purchase parses.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // On a non-zero code nothing is recorded, and the listener hears at once with a null
            // purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen starts so handleActivityResult can recognise its answer.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The answer arrives in the activity's onActivityResult with this requestCode, and it
            // must be handed to handleActivityResult from there.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any failure clears the listener, so a later result with the same code is not
            // mistaken for this flow's. Failures include a null service, a missing BUY_INTENT or a
            // send error.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR), null);
        }
    }

    /**
     * Turns the purchase screen's answer into a verified purchase or a failure. Returns false
     * when the result is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local before the field is cleared, so the listener can still be called
        // below.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returning false lets the caller route unrelated results elsewhere. It also covers a
        // second result for a code already handled.
        if (requestCode != mRequestCode || listener == null)
            return false;
        mPurchaseListener = null;
        // Missing data counts as error 6, while a missing RESPONSE_CODE extra defaults to OK. For
        // example, RESULT_OK with no code gives 0 and goes on to verification.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Cancelling overrides the store's code: RESULT_CANCELED with code 0 gives 1. For any
        // other result code, an OK response becomes 6 but a non-zero store code is kept.
        if (resultCode == Activity.RESULT_CANCELED)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        else if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_ERROR;
        Purchase purchase = null;
        // data is non-null here, because null data already set the response to 6 or 1.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // A signature that fails or throws gives -1003, and the listener receives a null
            // purchase.
            if (purchase == null)
                response = IABHELPER_VERIFICATION_FAILED;
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    /**
     * Reports, on the main thread, the purchases that the store says are owned and that verify.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        int response;
        String continueToken = null;
        try {
            // Pages through continuation tokens until the store returns a null or empty one. On
            // each page the purchase and signature lists are matched by index.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                response = owned.getInt("RESPONSE_CODE");
                // A failed page ends the loop and its code is reported, but purchases gathered
                // from earlier pages stay in inv.
                if (response != BILLING_RESPONSE_RESULT_OK)
                    break;
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = verified(purchases.get(i), signatures.get(i));
                    // Purchases that fail verification are dropped without changing the response,
                    // which stays 0.
                    if (purchase != null)
                        inv.mPurchases.add(purchase);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (Exception e) {
            // Any exception, including a missing list, reports -1001 alongside whatever inv
            // already holds.
            response = IABHELPER_ERROR;
        }
        final IabResult result = new IabResult(response);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Hands the purchase's token to the store to consume, and reports on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        int response;
        try {
            response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
        } catch (android.os.RemoteException e) {
            response = IABHELPER_ERROR;
        }
        final IabResult result = new IabResult(response);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * The purchase when signature is the store's SHA1withRSA signature of data under the app's
     * key, else null.
     */
    private Purchase verified(String data, String signature) {
        try {
            // The key is decoded and parsed on every call. Any decode, parse or verify exception,
            // including one from null data, returns null.
            Signature sig = Signature.getInstance("SHA1withRSA");
            byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // Verifies the exact bytes of the JSON string as received, so the string must never be
            // re-serialised before this check.
            sig.update(data.getBytes("UTF-8"));
            // The Purchase constructor throws JSONException on bad JSON, and the catch below turns
            // that into null as well.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data, signature) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
