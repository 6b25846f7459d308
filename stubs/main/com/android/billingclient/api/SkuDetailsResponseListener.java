// Stand-in for Google Play Billing (see BillingClient).
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
