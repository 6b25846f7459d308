// Stand-in for the Play Store behind the billing client: a local catalogue that a test or the start example
// fills, and a store that answers every purchase unpaid, so nothing is ever owned.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayStore {
    public static final List<SkuDetails> CATALOGUE = new CopyOnWriteArrayList<SkuDetails>();

    static PlayStore current = new PlayStore();

    final List<Purchase> owned = new ArrayList<Purchase>();

    static SkuDetails find(String sku) {
        for (SkuDetails details : CATALOGUE) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    int buy(String sku, List<Purchase> bought) {
        return BillingClient.BillingResponse.USER_CANCELED;
    }

    boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return owned.remove(purchase);
            }
        }
        return false;
    }
}
