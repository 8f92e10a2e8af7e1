/*
 * Tests the plugin's billing actions through AppDriver, with the bound test store answering
 * IabHelper. init with iapBase64PublicKey turns billing on, and requestIap starts the store's
 * purchase screen with the request as payload. consumeIAP consumes a remembered purchase by order
 * id. Outcomes after verification are produced by calling the plugin's onIabPurchaseFinished and
 * onQueryInventoryFinished directly, and the tests then read what reaches the callback opened by
 * requestIap or queryInventory.
 */
package sigma.cordova.plugin.iap;

import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.sm.zigzag.spacerace.AppDriver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import sigma.cordova.plugin.SigmaCordovaPlugin;

/**
 * The store stand-in holds no purchase that verifies, and no key here passes the check: what
 * follows a verified purchase is driven from behind the check, through the plugin's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * "store-key" does not decode to an RSA key, so every signature check under it returns null.
     */
    private static final String KEY = "[{\"iapBase64PublicKey\":\"store-key\"}]";
    private static final String REQUEST = "{\"id\":\"coins_100\",\"amount\":1}";
    /**
     * The purchase JSON carries REQUEST as its developerPayload string, quoted so that it stays a
     * single JSON string value.
     */
    private static final String COINS = "{\"orderId\":\"order-1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":" + JSONObject.quote(REQUEST) + "}";

    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * The plugin writes its own name under "callbackService" while a purchase screen is pending,
     * and drops it once the screen answers.
     */
    private String callbackServiceSaved() {
        Bundle state = new Bundle();
        app.controller.saveInstanceState(state);
        return state.getString("callbackService");
    }

    private int ownedAtTheStore() {
        // Asks the test store directly, bypassing IabHelper, so the check does not depend on
        // signature verification.
        return app.store.getPurchases(3, app.activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void requestIapStartsTheStorePurchaseScreenAndTakesItsUnpaidAnswer() throws Exception {
        app.exec("init", KEY);
        List<String> results = app.exec("requestIap", "[" + REQUEST + "]");
        // The store's buy intent carries the sku as ITEM_ID and the whole request JSON as
        // DEVELOPER_PAYLOAD.
        assertEquals(SigmaCordovaPlugin.ID_PURCHASE, shadowOf(app.activity).getLastIntentSenderRequest().requestCode);
        Intent screen = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("coins_100", screen.getStringExtra("ITEM_ID"));
        assertEquals(REQUEST, screen.getStringExtra("DEVELOPER_PAYLOAD"));
        assertEquals("SigmaCordovaPlugin", callbackServiceSaved());
        // With no purchase held the screen answers unpaid, so AppDriver returns RESULT_CANCELED
        // and no result reaches the callback.
        app.answerPurchaseScreen();
        assertNull(callbackServiceSaved());
        assertEquals(emptyList(), results);
    }

    @Test
    public void withoutAKeyBillingStaysOff() throws Exception {
        app.exec("init", "[{}]");
        app.exec("requestIap", "[" + REQUEST + "]");
        // Without a key no purchase screen is ever started.
        assertNull(shadowOf(app.activity).getLastIntentSenderRequest());
    }

    @Test
    public void aPaidPurchaseComesBackWithTheRequestFieldsOnTheOpenCallback() throws Exception {
        app.exec("init", KEY);
        List<String> results = app.exec("requestIap", "[" + REQUEST + "]");
        // The callback's JSON combines the request's fields, such as amount 1, with signature,
        // receipt (the raw purchase JSON) and orderId.
        app.plugin().onIabPurchaseFinished(new IabResult(0), new Purchase(COINS, "signature-1"));
        JSONObject paid = new JSONObject(results.get(0).substring("OK ".length()));
        assertEquals(1, paid.getInt("amount"));
        assertEquals("signature-1", paid.getString("signature"));
        assertEquals(COINS, paid.getString("receipt"));
        assertEquals("order-1", paid.getString("orderId"));
        // A payload that is not JSON sends nothing, and the callback stays open.
        app.plugin().onIabPurchaseFinished(new IabResult(0), new Purchase("{\"developerPayload\":\"not json\"}", "s"));
        assertEquals(1, results.size());
        // The same purchase delivered again is sent again, making two results on the one callback.
        app.plugin().onIabPurchaseFinished(new IabResult(0), new Purchase(COINS, "signature-1"));
        assertEquals(2, results.size());
    }

    @Test
    public void forgedPurchasesAreRefusedAndEachVerifiedOneOfAnInventoryIsSent() throws Exception {
        // The purchase comes back from the store, but its signature fails the check, so neither
        // requestIap nor queryInventory sends anything.
        app.store.hold(COINS, "forged");
        app.exec("init", KEY);
        List<String> results = app.exec("requestIap", "[" + REQUEST + "]");
        app.answerPurchaseScreen();
        assertEquals(emptyList(), results);
        results = app.exec("queryInventory", "[]");
        assertEquals(emptyList(), results);
        Inventory inventory = new Inventory();
        inventory.mPurchases.add(new Purchase(COINS, "signature-1"));
        inventory.mPurchases.add(new Purchase(COINS.replace("order-1", "order-2"), "signature-2"));
        // Each purchase in the inventory produces its own result, giving two.
        app.plugin().onQueryInventoryFinished(new IabResult(0), inventory);
        assertEquals(2, results.size());
    }

    @Test
    public void consumeIapConsumesTheStoredPurchaseAtTheStoreAndForgetsIt() throws Exception {
        app.exec("init", KEY);
        app.exec("requestIap", "[" + REQUEST + "]");
        app.plugin().onIabPurchaseFinished(new IabResult(0), new Purchase(COINS, "signature-1"));
        // In round 0 the remembered order-1 is consumed, leaving 0 at the store. In round 1 the
        // plugin has forgotten it, so the re-held copy stays and the count is 1.
        for (int owned = 0; owned < 2; owned++) {
            app.store.hold(COINS, "signature-1");
            app.exec("consumeIAP", "[\"order-1\"]");
            assertEquals(owned, ownedAtTheStore());
        }
    }

    @Test
    public void destroyingTheActivityUnbindsTheStore() throws Exception {
        app.exec("init", KEY);
        // Destroying the activity unbinds exactly one connection, the one the helper bound during
        // init.
        app.controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app.activity.getApplication()).getUnboundServiceConnections().size());
    }
}
