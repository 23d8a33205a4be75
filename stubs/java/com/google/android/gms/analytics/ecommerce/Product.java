// Stand-in for Google Play services analytics' ecommerce Product (not served here): a chained holder
// of a product's fields; nothing is sent.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> mFields = new HashMap<>();

    public Product setId(String id) {
        mFields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        mFields.put("nm", name);
        return this;
    }

    public Product setBrand(String brand) {
        mFields.put("br", brand);
        return this;
    }

    public Product setPosition(int position) {
        mFields.put("ps", String.valueOf(position));
        return this;
    }

    public Product setCustomDimension(int index, String value) {
        mFields.put("cd" + index, value);
        return this;
    }

    public Product setPrice(double price) {
        mFields.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        mFields.put("qt", String.valueOf(quantity));
        return this;
    }
}
