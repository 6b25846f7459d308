// Stand-in for the Flurry analytics SDK: records the session's api key and each payment in RECORDED.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public static void logPayment(String productName, String productId, int quantity, double price, String currency,
                                  String transactionId, Map<String, String> parameters) {
        RECORDED.add("logPayment " + productId + " " + quantity + " " + price + " " + currency + " " + transactionId);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            RECORDED.add("build " + apiKey);
        }
    }
}
