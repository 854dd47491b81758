/*
 * Read-only holder for one quotation on a price request: its id, PDF address, currency and two
 * prices.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;

/**
 * Quotation is the address of the quotation's PDF; Currency is an ISO 4217 code.
 */
public class Quotation {
    @Expose
    private long QuotationID;

    @Expose
    private String Quotation;

    @Expose
    private String Currency;

    /**
     * ActualPrice and OfferPrice are boxed Floats, so a price missing from the reply stays null
     * rather than 0. Callers must check for null before unboxing.
     */
    @Expose
    private Float ActualPrice;

    @Expose
    private Float OfferPrice;

    public long getQuotationID() {
        return QuotationID;
    }

    public String getQuotation() {
        return Quotation;
    }

    public String getCurrency() {
        return Currency;
    }

    public Float getActualPrice() {
        return ActualPrice;
    }

    public Float getOfferPrice() {
        return OfferPrice;
    }
}
