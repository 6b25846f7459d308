// Stand-in for the Tune attribution SDK (see Tune).
package com.tune;

public class TuneEvent {
    private final String name;
    private double revenue;
    private String currencyCode;
    private String receiptData;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    /**
     * The signature is dropped here, while the real event keeps it.
     */
    public TuneEvent withReceipt(String receiptData, String receiptSignature) {
        this.receiptData = receiptData;
        return this;
    }

    @Override
    public String toString() {
        return name + " " + revenue + " " + currencyCode + " " + receiptData;
    }
}
