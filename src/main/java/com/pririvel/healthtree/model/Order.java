/*
 * Represents one order as a set of string fields and builds it from a JSON object. ParseJSON
 * creates an empty Order, copies each known key that is present into its field through the setter,
 * and returns the object even when reading stops partway. No field is converted or validated, so
 * totals, counts and charges keep the server's text.
 */
package com.pririvel.healthtree.model;

import org.json.JSONObject;

public class Order {

    /**
     * Every field starts as null and stays null unless set, and getters return it unchanged, so
     * callers must handle null for any key absent from the JSON.
     */
    private String mId, mEmail, mPhone, mShippingName, mShippingZip, mDate, mOrderStatus, mOrderNumber, mOrderTotal, mItemCount, mShippingAddress, mCity, mState, mPaymentMethod, mShippingCharges;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getShippingName() {
        return mShippingName;
    }

    public void setShippingName(String shippingName) {
        this.mShippingName = shippingName;
    }

    public String getShippingZip() {
        return mShippingZip;
    }

    public void setShippingZip(String shippingZip) {
        this.mShippingZip = shippingZip;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getOrderStatus() {
        return mOrderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.mOrderStatus = orderStatus;
    }

    public String getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.mOrderNumber = orderNumber;
    }

    public String getOrderTotal() {
        return mOrderTotal;
    }

    public void setOrderTotal(String orderTotal) {
        this.mOrderTotal = orderTotal;
    }

    public String getItemCount() {
        return mItemCount;
    }

    public void setItemCount(String itemCount) {
        this.mItemCount = itemCount;
    }

    public String getShippingAddress() {
        return mShippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.mShippingAddress = shippingAddress;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.mPaymentMethod = paymentMethod;
    }

    public String getShippingCharges() {
        return mShippingCharges;
    }

    public void setShippingCharges(String shippingCharges) {
        this.mShippingCharges = shippingCharges;
    }


    /**
     * Keys map to fields mostly one to one, except that shipping_address_1, shipping_city and
     * shipping_state fill shippingAddress, city and state. Each key is read only when has()
     * reports it, so a missing key leaves its field null instead of raising.
     */
    public static Order ParseJSON(JSONObject jsonO) {
        Order order = new Order();
        // Any exception ends the copy at the key that raised it: keys checked earlier keep their
        // values and later ones stay null. A null argument makes the first has() call throw, which
        // is caught here too and yields an Order with every field null.
        try {
            if (jsonO.has("date"))
                order.setDate(jsonO.getString("date"));
            if (jsonO.has("id"))
                order.setId(jsonO.getString("id"));
            if (jsonO.has("email"))
                order.setEmail(jsonO.getString("email"));
            if (jsonO.has("phone"))
                order.setPhone(jsonO.getString("phone"));
            if (jsonO.has("shipping_name"))
                order.setShippingName(jsonO.getString("shipping_name"));
            if (jsonO.has("shipping_zip"))
                order.setShippingZip(jsonO.getString("shipping_zip"));
            if (jsonO.has("order_status"))
                order.setOrderStatus(jsonO.getString("order_status"));
            if (jsonO.has("order_number"))
                order.setOrderNumber(jsonO.getString("order_number"));
            if (jsonO.has("order_total"))
                order.setOrderTotal(jsonO.getString("order_total"));
            if (jsonO.has("item_count"))
                order.setItemCount(jsonO.getString("item_count"));
            if (jsonO.has("shipping_address_1"))
                order.setShippingAddress(jsonO.getString("shipping_address_1"));
            if (jsonO.has("shipping_city"))
                order.setCity(jsonO.getString("shipping_city"));
            if (jsonO.has("shipping_state"))
                order.setState(jsonO.getString("shipping_state"));
            if (jsonO.has("payment_method"))
                order.setPaymentMethod(jsonO.getString("payment_method"));
            if (jsonO.has("shipping_charges"))
                order.setShippingCharges(jsonO.getString("shipping_charges"));
        } catch (Exception e) {
        }
        // The caller always gets a non-null Order and cannot tell a complete parse from a partial
        // one.
        return order;
    }

}
