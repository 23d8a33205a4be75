package com.pririvel.healthtree.adapters;

import android.content.Context;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.model.Product;

import java.util.ArrayList;

/**
 * The same product cards and tap as CategoryAdapter, laid out as full-width rows for the
 * single-column listing.
 */
public class CategoryHorizontalAdapter extends CategoryAdapter {

    public CategoryHorizontalAdapter(Context context, ArrayList<Product> products) {
        super(context, products);
    }

    @Override
    protected int getRowLayout() {
        // Must hold the same view ids as row_product_grid, since ProductHolder looks them all up.
        return R.layout.row_product_list;
    }
}
