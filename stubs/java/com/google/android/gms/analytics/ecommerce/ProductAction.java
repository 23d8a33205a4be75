// Stand-in for Google Play services analytics' ecommerce ProductAction (not served here): a chained
// holder of a transaction's fields; nothing is sent.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String mAction;
    /**
     * The fields are only stored here and never read or sent; the library's ProductAction passes
     * them into the hits built from it.
     */
    private final Map<String, String> mFields = new HashMap<>();

    public ProductAction(String action) {
        mAction = action;
    }

    public ProductAction setTransactionId(String id) {
        mFields.put("ti", id);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        mFields.put("ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        mFields.put("tr", String.valueOf(revenue));
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        mFields.put("tt", String.valueOf(tax));
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        mFields.put("ts", String.valueOf(shipping));
        return this;
    }
}
