package com.pririvel.healthtree.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.model.Product;
import com.pririvel.healthtree.ui.ProductDetailsActivity;
import com.pririvel.healthtree.utils.MySingleton;

import java.util.ArrayList;

/**
 * Product cards for the two-column grid of the listing and search screens. The card binding and the
 * tap that opens ProductDetailsActivity live in ProductHolder, which CategoryHorizontalAdapter and
 * HomeScreenListAdapter reuse with their own row layouts.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ProductHolder> {

    protected Context mContext;
    protected ArrayList<Product> mProducts;

    public CategoryAdapter(Context context, ArrayList<Product> products) {
        mContext = context;
        mProducts = products;
    }

    /**
     * The row layout; it must hold imgProduct, lblName, lblPrice, lblMRP, lblDiscount and lblSale.
     */
    protected int getRowLayout() {
        return R.layout.row_product_grid;
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params;
        // the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false);
        return new ProductHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        // Only reached for positions below getItemCount, so a null list is never read here.
        holder.bind(mProducts.get(position));
    }

    @Override
    public int getItemCount() {
        // HomeActivity hands over null lists when it is offline and has no cached home page.
        return mProducts == null ? 0 : mProducts.size();
    }

    /**
     * One product card: image, name, price, MRP struck through, percentage off, and the sale or
     * out-of-stock marks. A tap opens the product's details.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Left package-visible so HomeScreenListAdapter can hide some of them after binding.
         */
        NetworkImageView imgProduct;
        TextView lblName, lblPrice, lblMRP, lblDiscount, lblSale;
        Product mProduct;

        public ProductHolder(View v) {
            super(v);
            imgProduct = (NetworkImageView) v.findViewById(R.id.imgProduct);
            lblName = (TextView) v.findViewById(R.id.lblName);
            lblPrice = (TextView) v.findViewById(R.id.lblPrice);
            lblMRP = (TextView) v.findViewById(R.id.lblMRP);
            lblDiscount = (TextView) v.findViewById(R.id.lblDiscount);
            lblSale = (TextView) v.findViewById(R.id.lblSale);
            // Set once here: the flag stays on the view when the holder is recycled for another
            // product.
            lblMRP.setPaintFlags(lblMRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            v.setOnClickListener(this);
        }

        public void bind(Product product) {
            // Kept for onClick; a recycled holder always opens the product bound to it last.
            mProduct = product;
            Context context = itemView.getContext();
            imgProduct.setImageUrl(product.getThumbnail(), MySingleton.getInstance(context).getImageLoader());
            lblName.setText(product.getName());
            lblPrice.setText("Rs. " + product.getSellingPrice());
            lblMRP.setText("Rs. " + product.getMRP());
            // Same marks as the details screen: out of stock replaces the discount and hides the
            // sale mark.
            if (product.ismOutOfStock()) {
                lblDiscount.setText("Out of stock");
                lblSale.setVisibility(View.INVISIBLE);
            } else {
                // Two decimals, e.g. a discount of 12.5 reads "12.50% off"; %% prints the percent
                // sign.
                lblDiscount.setText(String.format("%.2f%% off", product.getDiscount()));
                // Both branches set lblSale's visibility, so a recycled card never keeps the
                // previous product's mark. INVISIBLE keeps its space, so the card does not shift.
                lblSale.setVisibility(product.isOnSale() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Opens ProductDetailsActivity with the extras its initView reads.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ProductDetailsActivity.class);
            // The extra keys and their types must match what ProductDetailsActivity's initView
            // reads; the rating goes as "rating_total".
            intent.putExtra("id", mProduct.getId());
            intent.putExtra("image", mProduct.getImage());
            intent.putExtra("thumbnail", mProduct.getThumbnail());
            intent.putExtra("mrp", mProduct.getMRP());
            intent.putExtra("rating_total", mProduct.getRating());
            intent.putExtra("sellingprice", mProduct.getSellingPrice());
            intent.putExtra("description", mProduct.getDescription());
            intent.putExtra("name", mProduct.getName());
            intent.putExtra("url", mProduct.getUrl());
            intent.putExtra("sub_category", mProduct.getSubcategory());
            intent.putExtra("is_on_sale", mProduct.isOnSale());
            intent.putExtra("is_out_of_stock", mProduct.ismOutOfStock());
            v.getContext().startActivity(intent);
        }
    }
}
