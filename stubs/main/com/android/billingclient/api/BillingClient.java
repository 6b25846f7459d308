// Stand-in for Google Play Billing's client (the 1.x API with int response codes): it connects at once and
// answers from the local PlayStore, whose catalogue a test or the start example fills and whose every
// purchase answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, while the real client uses it to bind to the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Ready is set at once and OK is posted to the main looper, while the real client first binds
     * to the service and may fail; onBillingServiceDisconnected is never called here.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : PlayStore.CATALOGUE) {
            if (skus.contains(details.getSku()) && skuType.equals(details.getType())) {
                found.add(details);
            }
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, found));
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (PlayStore.find(params.getSku()) == null) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        final List<Purchase> bought = new ArrayList<Purchase>();
        // PlayStore.buy answers USER_CANCELED for every sku, so no purchase screen opens and the
        // listener always gets USER_CANCELED with a null list.
        final int responseCode = PlayStore.current.buy(params.getSku(), bought);
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(responseCode, responseCode == BillingResponse.OK ? bought : null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(PlayStore.current.owned));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int responseCode = PlayStore.current.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            public void run() {
                consumeListener.onConsumeResponse(purchaseToken, responseCode);
            }
        });
    }
}
