package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Tests only: a store that answers a purchase with the given response code, and with OK sells the product,
 * so the purchase can be consumed. The store as it ships answers every purchase unpaid.
 */
public class TestPlayStore extends PlayStore {
    private final int responseCode;
    private final String orderId;

    private TestPlayStore(int responseCode, String orderId) {
        this.responseCode = responseCode;
        this.orderId = orderId;
    }

    /** The store for the test that follows; the one it ships with comes back with restore(). */
    public static TestPlayStore install(int responseCode, String orderId) {
        TestPlayStore store = new TestPlayStore(responseCode, orderId);
        current = store;
        return store;
    }

    public static void restore() {
        current = new PlayStore();
    }

    /** A purchase that was paid but not consumed, as an interrupted one. */
    public Purchase own(String sku) throws JSONException {
        Purchase purchase = purchase(sku);
        owned.add(purchase);
        return purchase;
    }

    @Override
    int buy(String sku, java.util.List<Purchase> bought) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            try {
                bought.add(own(sku));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return responseCode;
    }

    private Purchase purchase(String sku) throws JSONException {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku
                + "-" + owned.size() + "\"}", "signature-" + sku);
    }
}
