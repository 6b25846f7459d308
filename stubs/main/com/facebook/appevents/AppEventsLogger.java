// Stand-in for the Facebook SDK's app events: records each purchase in PURCHASES for a test or the start example.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> PURCHASES = Collections.synchronizedList(new ArrayList<String>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        PURCHASES.add(purchaseAmount + " " + currency.getCurrencyCode());
    }
}
