package sigma.cordova.plugin.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the store reports as owned and whose signatures verify.
 */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so changes made by callers never reach the held list.
        return new ArrayList<>(mPurchases);
    }
}
