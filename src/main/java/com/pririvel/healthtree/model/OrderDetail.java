/*
 * Represents one line item of an order and builds it from a JSON object. ParseJSON reads flat keys
 * for id, order number, name, quantity and images, then reads MRP, selling price and description
 * from a nested form_description object. All values are kept as strings.
 */
package com.pririvel.healthtree.model;

import org.json.JSONObject;

public class OrderDetail {

    /**
     * mFormDescription holds the nested desc text, not the form_description object itself.
     */
    private String mId, mName, mQty, mOrderNo, mImage, mThumbnail, mMRP, mSellingPrice, mFormDescription;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getOrderNumber() {
        return mOrderNo;
    }

    public void setOrderNumber(String order_number) {
        this.mOrderNo = order_number;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getQty() {
        return mQty;
    }

    public void setQty(String quantity) {
        this.mQty = quantity;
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

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public String getFormDescription() {
        return mFormDescription;
    }

    public void setFormDescription(String form_description) {
        this.mFormDescription = form_description;
    }

    public String getSellingPrice() {
        return mSellingPrice;
    }

    public void setSellingPrice(String form_selling_price) {
        this.mSellingPrice = form_selling_price;
    }


    public String getMRP() {
        return mMRP;
    }

    public void setMRP(String mrp) {
        this.mMRP = mrp;
    }

    /**
     * Never returns null: a null argument or a failing read is caught, and the object filled so
     * far is returned.
     */
    public static OrderDetail ParseJSON(JSONObject jsonO) {
        OrderDetail orderDetail = new OrderDetail();
        try {
            if (jsonO.has("id"))
                orderDetail.setId(jsonO.getString("id"));
            if (jsonO.has("order_number"))
                orderDetail.setOrderNumber(jsonO.getString("order_number"));
            if (jsonO.has("name"))
                orderDetail.setName(jsonO.getString("name"));
            if (jsonO.has("quantity"))
                orderDetail.setQty(jsonO.getString("quantity"));
            if (jsonO.has("image"))
                orderDetail.setImage(jsonO.getString("image"));
            if (jsonO.has("thumbnail"))
                orderDetail.setThumbnail(jsonO.getString("thumbnail"));
            // form_description must be a JSON object; if it is another type, getJSONObject throws,
            // the fields read before it keep their values, and MRP, selling price and description
            // stay null.
            if (jsonO.has("form_description")) {
                JSONObject jform_description =  jsonO.getJSONObject("form_description");
                // Inside the nested object, form_mrp, form_selling_price and desc are each
                // optional and copied only when present.
                if (jform_description.has("form_mrp"))
                    orderDetail.setMRP(jform_description.getString("form_mrp"));
                if (jform_description.has("form_selling_price"))
                    orderDetail.setSellingPrice(jform_description.getString("form_selling_price"));
                if (jform_description.has("desc"))
                    orderDetail.setFormDescription(jform_description.getString("desc"));
            }
        } catch (Exception e) {
        }
        return orderDetail;
    }

}
