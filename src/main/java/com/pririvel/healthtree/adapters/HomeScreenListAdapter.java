package com.pririvel.healthtree.adapters;

import android.content.Context;
import android.view.View;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.model.Product;

import java.util.ArrayList;

/**
 * Product cards for the horizontal strips of the home screen and of the similar products on the
 * details screen; data and tap as CategoryAdapter.
 */
public class HomeScreenListAdapter extends CategoryAdapter {

    /**
     * 1 selects the similar-products presentation: image, name, price and stock only, without the
     * MRP, the discount and the sale mark. Set it before the adapter is attached.
     */
    public int adapterType;

    public HomeScreenListAdapter(Context context, ArrayList<Product> products) {
        super(context, products);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.row_product_home;
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        // The common binding runs first; the hiding below then overrides what it set.
        super.onBindViewHolder(holder, position);
        // Any other value, including the default 0, leaves the full card of ProductHolder.bind.
        if (adapterType == 1) {
            // GONE rather than INVISIBLE, so the hidden lines take no room in the row.
            holder.lblMRP.setVisibility(View.GONE);
            holder.lblSale.setVisibility(View.GONE);
            // the discount line stays only to say "Out of stock"
            holder.lblDiscount.setVisibility(mProducts.get(position).ismOutOfStock() ? View.VISIBLE : View.GONE);
        }
    }
}
