/*
 * Holds a coupon's message, code, deducted amount and total discount as plain strings, with no
 * parsing or checks; implementing Serializable lets an instance go through Java object
 * serialization.
 */
package com.pririvel.healthtree.model;

import java.io.Serializable;

public class Coupon implements Serializable {

    /**
     * All amounts stay as raw text, so callers parse them when they need numbers.
     */
    private String mDeductamount, mCouponCode, mTotalDiscountValue;
    private String mMsg;

    public String getMsz() {
        return this.mMsg;
    }

    public void setMsz(String msg) {
        this.mMsg = msg;
    }

    public String getDeductAmount() {
        return mDeductamount;
    }

    public void setDeductAmount(String dedAmm) {
        this.mDeductamount = dedAmm;
    }

    public String getCoupoCode() {
        return mCouponCode;
    }

    public void setCoupoCode(String couponCode) {
        this.mCouponCode = couponCode;
    }

    public String getTotalValue() {
        return mTotalDiscountValue;
    }

    public void setTotalValue(String totalDiscVal) {
        this.mTotalDiscountValue = totalDiscVal;
    }
}
