/*
 * Holds one catalog product and builds product lists from JSON arrays. parseJSON fills most fields
 * from an array of product objects, while parseSearch fills only id and name. getMRP trims the
 * stored MRP text at its first comma, and getDiscount uses it with the selling price to compute a
 * percentage off, rounded to two decimals. A fixed serialVersionUID keeps serialized instances
 * compatible while the field layout is unchanged.
 */
package com.pririvel.healthtree.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {

    private static final long serialVersionUID = 791377650946177276L;

    private String mId;
    private String mName;
    private String mSubcategory;
    private String mUrl;
    private String mMRP;
    private String mSellingPrice;
    private String mImage;
    private String mThumbnail;
    private String mDescription;
    private String mRating;
    /**
     * mSale and mOutOfStock stay false when the JSON lacks is_on_sale or is_out_of_stock.
     */
    private boolean mSale;
    private String mProductDetail;
    private boolean mOutOfStock;
    private String mShortDescription;

    public boolean isOnSale() {
        return mSale;
    }

    public void setOnSale(boolean mSale) {
        this.mSale = mSale;
    }

    public String getProductDetail() {
        return mProductDetail;
    }

    public void setProductDetail(String mProductDetail) {
        this.mProductDetail = mProductDetail;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getSubcategory() {
        return mSubcategory;
    }

    public void setSubcategory(String subcategory) {
        this.mSubcategory = subcategory;
    }


    /**
     * Returns the text before the first comma, so a stored "120,150" yields "120"; a null MRP
     * yields an empty string, never null.
     */
    public String getMRP() {

        if (mMRP != null) {
            if (mMRP.contains(","))
                return mMRP.substring(0, mMRP.indexOf(","));
            else
                return mMRP;

        } else
            return "";

    }

    public void setMRP(String mMRP) {
        this.mMRP = mMRP;
    }

    public String getRating() {
        return mRating;
    }

    public void setRating(String mRating) {
        this.mRating = mRating;
    }

    public String getSellingPrice() {

        return mSellingPrice;

    }

    public void setSellingPrice(String mSellingPrice) {
        this.mSellingPrice = mSellingPrice;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public boolean ismOutOfStock() {
        return mOutOfStock;
    }

    public void setmOutOfStock(boolean mOutOfStock) {
        this.mOutOfStock = mOutOfStock;
    }

    /**
     * Percent off MRP is (mrp - selling) * 100 / mrp, then rounded: for MRP "200" and selling
     * price "150", (200 - 150) * 100 / 200 gives 25.0. An MRP of 0 skips the division and returns
     * 0.
     */
    public double getDiscount() {

        double discount = 0, mrp = 0;
        // A failure while parsing MRP or selling price, such as an empty MRP or a null or
        // non-numeric selling price, is printed and leaves discount at 0, because the assignment
        // that would change it never completes.
        try {
            if (getMRP().contains(","))
                mrp = Double.parseDouble(getMRP().substring(0, getMRP().indexOf(",")));
            else
                mrp = Double.parseDouble(getMRP());
            if (mrp != 0) {
                discount = mrp - Double.parseDouble(getSellingPrice());
                discount = 100 * discount;
                discount = discount / (mrp);
            }
            discount = roundTwoDecimals(discount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return discount;

    }

    /**
     * Formats with the "#.##" pattern, which keeps at most two fraction digits using
     * DecimalFormat's default half-even rounding, then parses the text back: 12.3456 becomes
     * "12.35" and then 12.35.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String mShortDescription) {
        this.mShortDescription = mShortDescription;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    /**
     * Returns products in array order; an element missing any required key (form1_description, id,
     * image, form1_mrp, name, thumbnail, form1_selling_price) makes getString throw, and that
     * element is left out while the loop goes on.
     */
    public static ArrayList<Product> parseJSON(JSONArray jsonArray) {

        ArrayList<Product> parsedProducts = new ArrayList<Product>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Product product = new Product();

                // The form1_description key fills description, while the plain description key
                // further down fills productDetail.
                product.setDescription(jsonObject.getString("form1_description"));
                product.setId(jsonObject.getString("id"));
                product.setImage(jsonObject.getString("image"));
                product.setMRP(jsonObject.getString("form1_mrp"));
                product.setName(jsonObject.getString("name"));
                // Keys checked with has() are optional and leave their fields null or false when
                // absent.
                if (jsonObject.has("url"))
                    product.setUrl(jsonObject.getString("url"));
                product.setThumbnail(jsonObject.getString("thumbnail"));
                product.setSellingPrice(jsonObject.getString("form1_selling_price"));
                if (jsonObject.has("sub_category"))
                    product.setSubcategory(jsonObject.getString("sub_category"));
                if (jsonObject.has("rating_total"))
                    product.setRating(jsonObject.getString("rating_total"));
                if (jsonObject.has("is_on_sale"))
                    product.setOnSale(jsonObject.getBoolean("is_on_sale"));
                if (jsonObject.has("description"))
                    product.setProductDetail(jsonObject.getString("description"));
                if (jsonObject.has("short_description"))
                    product.setShortDescription(jsonObject.getString("short_description"));
                if (jsonObject.has("is_out_of_stock"))
                    product.setmOutOfStock(jsonObject.getBoolean("is_out_of_stock"));

                parsedProducts.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedProducts;

    }

    /**
     * Builds minimal products with only id and name, skipping elements that lack either. Every
     * other field stays null or false, so getMRP returns an empty string and getDiscount returns 0
     * for them.
     */
    public static ArrayList<Product> parseSearch(JSONArray jsonArray) {

        ArrayList<Product> parsedProducts = new ArrayList<Product>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Product product = new Product();
                product.setId(jsonObject.getString("id"));
                product.setName(jsonObject.getString("name"));
                parsedProducts.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedProducts;

    }

}
