// Stand-in for Google Play Billing (see BillingClient).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(String purchaseToken, int responseCode);
}
