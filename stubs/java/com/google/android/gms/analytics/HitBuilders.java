// Stand-in for Google Play services analytics' HitBuilders (not served here): the screen-view builder
// collects the e-commerce data given to it; nothing is sent.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.List;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final List<Product> mProducts = new ArrayList<>();
        private final List<Product> mImpressions = new ArrayList<>();
        private final List<String> mImpressionLists = new ArrayList<>();
        private ProductAction mProductAction;

        public ScreenViewBuilder addImpression(Product product, String impressionList) {
            mImpressions.add(product);
            mImpressionLists.add(impressionList);
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            mProducts.add(product);
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            mProductAction = action;
            return this;
        }
    }
}
