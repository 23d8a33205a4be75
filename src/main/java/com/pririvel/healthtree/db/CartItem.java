/*
 * Represents one row of the SQLite "cart" table and also acts as the data-access object for it.
 * The same class holds an item's fields and, once open() has set the database handle, inserts,
 * updates, queries and deletes rows. Reads go through cursorToCartItem, which builds fresh
 * CartItem objects column by column in the allColumns order. Writes copy the current object's
 * fields into ContentValues. The quantity and rate setters keep the rate rounded to two decimals
 * and recompute the amount as quantity times rate, while ClearCart and GetCartTotal wrap open, one
 * operation and close for callers that hold no instance.
 */
package com.pririvel.healthtree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pririvel.healthtree.utils.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartItem {

    /**
     * Null until open() runs; every query, insert, update and delete method here dereferences it,
     * so open() must come first and close() should follow.
     */
    private SQLiteDatabase database;
    /**
     * Created per instance by the constructor, so each CartItem owns its own helper and close()
     * releases only that one.
     */
    private DBHelper dbHelper;
    /**
     * The order here fixes the column indices read in cursorToCartItem, so any change must be made
     * in both places.
     */
    private String[] allColumns =

            {
                    CartItem.COLUMN_ID, CartItem.COLUMN_ITEM_ID,
                    CartItem.COLUMN_ITEM_NAME, CartItem.COLUMN_QTY,
                    CartItem.COLUMN_RATE, CartItem.COLUMN_AMOUNT,
                    CartItem.COLUMN_URL,CartItem.COLUMN_MRP,
                    CartItem.COLUMN_ITEM_DESCRIPTION,CartItem.COLUMN_DISCOUNT
            };

    /**
     * Primary key of the row; deleteCartItem and updateQuantity select the row by this value, so
     * it only means something on objects read back through cursorToCartItem or returned by
     * insertItem.
     */
    public int mId;
    public int mItemid;
    public String mItemname;
    public String mImage;

    public int mQty;
    /**
     * The setters keep rate and amount rounded to two decimals, and amount is recomputed from qty
     * times rate whenever setQty or setRate runs.
     */
    public double mRate;
    public double mAmount;
    public String mUrl;
    public double discount;
    public String mMRP;
    public String mDescription;

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }






    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }




    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getMRP() {
        return mMRP;
    }

    public void setMRP(String mMRP) {
        this.mMRP = mMRP;
    }



    /**
     * Only creates the helper; no database is opened until open() is called.
     */
    public CartItem(Context context) {
        dbHelper = new DBHelper(context);

    }

    /**
     * Stores the writable handle used by every other instance method; a failure to open propagates
     * to the caller as SQLException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Writes this object's current fields as a new row, with no id in the values. It then reads
     * that row back by the id returned from insert and returns it as a new CartItem whose id is
     * filled in.
     */
    public CartItem insertItem(String comment, Context context) {
        ContentValues values = new ContentValues();
        values.put(CartItem.COLUMN_ITEM_ID, getItemid());
        values.put(CartItem.COLUMN_ITEM_NAME, getItemname());
        values.put(CartItem.COLUMN_QTY, getQty());
        values.put(CartItem.COLUMN_RATE, getRate());
        values.put(CartItem.COLUMN_AMOUNT, getAmount());
        values.put(CartItem.COLUMN_URL, getUrl());
        values.put(CartItem.COLUMN_MRP, getMRP());
        values.put(CartItem.COLUMN_ITEM_DESCRIPTION, getDescription());
        values.put(CartItem.COLUMN_DISCOUNT, getDiscount());

        long insertId = database.insert("cart", null,
                values);

        Cursor cursor = database.query("cart",
                allColumns, CartItem.COLUMN_ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        CartItem newItem = cursorToCartItem(cursor, context);
        cursor.close();
        return newItem;
    }

    /**
     * Deletes, through this instance's open database, the row whose id equals the given item's id;
     * the item passed in does not need its own open connection.
     */
    public void deleteCartItem(CartItem item) {
        long id = item.getId();
        System.out.println("Item deleted with id: " + id);
        database.delete("cart", CartItem.COLUMN_ID
                + " = " + id, null);
    }

    /**
     * Removes every row whose id is greater than zero.
     */
    public void clearCart() {

        database.delete("cart", CartItem.COLUMN_ID
                + " > 0 ", null);
    }


    /**
     * setQty first recomputes and rounds the amount from the current rate, e.g. qty 3 at rate 4.5
     * gives 13.5. All fields are then written back to the row with this object's id. Objects built
     * by cursorToCartItem have no database handle, so open() must be called on the object itself
     * before this.
     */
    public void updateQuantity(int quantity)
    {
        setQty(quantity);
        String strFilter = CartItem.COLUMN_ID + " = " + getId();
        ContentValues values = new ContentValues();
        values.put(CartItem.COLUMN_ITEM_ID, getItemid());
        values.put(CartItem.COLUMN_ITEM_NAME, getItemname());
        values.put(CartItem.COLUMN_QTY, getQty());
        values.put(CartItem.COLUMN_RATE, getRate());
        values.put(CartItem.COLUMN_AMOUNT, getAmount());
        values.put(CartItem.COLUMN_URL, getUrl());
        values.put(CartItem.COLUMN_MRP, getMRP());
        values.put(CartItem.COLUMN_ITEM_DESCRIPTION, getDescription());
        values.put(CartItem.COLUMN_DISCOUNT, getDiscount());

        database.update("cart",
                values,
                strFilter,
                null);
    }

    /**
     * Returns every cart row in query order. On an empty table moveToFirst fails and isAfterLast
     * is already true, so an empty list comes back.
     */
    public List<CartItem> getAllCartItems(Context context) {
        List<CartItem> items = new ArrayList<CartItem>();

        Cursor cursor = database.query("cart",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CartItem item = cursorToCartItem(cursor, context);
            items.add(item);
            Log.d(item.getId()+"-"+item.getItemname()+"-"+item.getItemid()+"-"+item.getQty()+"-"+item.getRate()+"-"+item.getAmount()+ " - "+item.getUrl());
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }


    /**
     * pID is spliced into the where clause as it stands, so it must be the text of a number that
     * can match item_id.
     */
    public List<CartItem> getProductRecords(Context context, String pID) {
        List<CartItem> items = new ArrayList<CartItem>();

        Cursor cursor = database.query("cart",
                allColumns, CartItem.COLUMN_ITEM_ID+" = "+pID, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CartItem item = cursorToCartItem(cursor, context);
            items.add(item);
            Log.d(item.getId()+"-"+item.getItemname()+"-"+item.getItemid()+"-"+item.getQty()+"-"+item.getRate()+"-"+item.getAmount()+ " - "+item.getUrl());
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }



    /**
     * Narrows the same item_id match to rows whose description column equals pProductType;
     * String.valueOf turns a null type into the text "null".
     */
    public List<CartItem> getProductRecords(Context context, String pID,String pProductType) {
        List<CartItem> items = new ArrayList<CartItem>();

        // product type is bound as an argument so quotes in it can't break the query
        Cursor cursor = database.query("cart",
                allColumns, CartItem.COLUMN_ITEM_ID+" = "+pID + " and "+ CartItem.COLUMN_ITEM_DESCRIPTION+ " = ?", new String[]{String.valueOf(pProductType)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CartItem item = cursorToCartItem(cursor, context);
            items.add(item);
            Log.d(item.getId()+"-"+item.getItemname()+"-"+item.getItemid()+"-"+item.getQty()+"-"+item.getRate()+"-"+item.getAmount()+ " - "+item.getUrl());
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * A throwaway instance opens its own connection, empties the table and closes it again.
     */
    public static void ClearCart(Context context)
    {
        CartItem cartItem = new CartItem(context);
        cartItem.open();
        cartItem.clearCart();
        cartItem.close();
    }


    /**
     * Sums each row's stored amount rather than recomputing rate times qty, and the sum is not
     * re-rounded. Rows with amounts 13.5 and 2.0 give 15.5, and an empty cart gives 0.
     */
    public static double GetCartTotal(Context context)
    {
        CartItem cartItem = new CartItem(context);
        cartItem.open();
        List<CartItem> cartItems = cartItem.getAllCartItems(context);

        double totalAmount = 0;

        for(int i=0;i<cartItems.size();i++)
        {
            totalAmount+=cartItems.get(i).getAmount();
        }

        cartItem.close();
        return totalAmount;
    }


    /**
     * Reads by position, so indices 0 to 9 must follow allColumns. Setter order matters: setQty
     * runs while the rate is still 0, setRate then sets amount to qty times rate, and setAmount
     * finally overwrites it with the stored column. The returned amount is therefore always the
     * stored value rounded to two decimals.
     */
    private CartItem cursorToCartItem(Cursor cursor, Context context) {
        CartItem item = new CartItem(context);
        item.setId(cursor.getInt(0));
        item.setItemid(cursor.getInt(1));

        item.setQty(cursor.getInt(3));
        item.setRate(cursor.getDouble(4));
        item.setAmount(cursor.getDouble(5));
        item.setItemname(cursor.getString(2));

        item.setUrl(cursor.getString(6));
        item.setMRP(cursor.getString(7));
        item.setDescription(cursor.getString(8));
        // The discount column is read as text and parsed, so it must hold numeric text;
        // Double.parseDouble throws on null or non-numeric values.
        item.setDiscount(Double.parseDouble(cursor.getString(9)));
        return item;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getItemid() {
        return mItemid;
    }

    public void setItemid(int itemid) {
        this.mItemid = itemid;
    }

    public String getItemname() {
        return mItemname;
    }

    public void setItemname(String itemname) {
        this.mItemname = itemname;
    }


    public int getQty() {
        return mQty;
    }

    /**
     * Besides storing qty, re-rounds the rate and recomputes amount. "00.00" with US symbols
     * yields at least two integer digits and exactly two decimals with '.' as separator, so
     * Double.valueOf can parse it back. For example, qty 3 at rate 4.5 gives "13.50", which parses
     * to 13.5.
     */
    public void setQty(int qty) {
        this.mQty = qty;

        DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
        mRate = Double.valueOf(sf.format(mRate));
        mAmount = mQty*mRate;
        mAmount =  Double.valueOf(sf.format(mAmount));
    }

    public double getRate() {
        return mRate;
    }

    /**
     * Rounds the rate with DecimalFormat's default half-even mode and then recomputes amount from
     * the current qty. A rate of 2.499 formats as "02.50" and becomes 2.5; with qty 2 the amount
     * is 5.0.
     */
    public void setRate(double rate) {
        DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
        this.mRate = rate;
        this.mRate = Double.valueOf(sf.format(this.mRate));
        mAmount = mQty*this.mRate;
        mAmount =  Double.valueOf(sf.format(mAmount));

    }

    public double getAmount() {
        return mAmount;
    }

    /**
     * Stores a caller-supplied amount rounded to two decimals without checking it against qty
     * times rate; a later setQty or setRate replaces it.
     */
    public void setAmount(double amount) {
        DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
        this.mAmount = amount;
        this.mAmount =  Double.valueOf(sf.format(this.mAmount));
    }


    /**
     * Column names of the cart table, used by every query, insert and update above.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ITEM_ID = "item_id";
    public static final String COLUMN_ITEM_NAME = "itemname";
    public static final String COLUMN_QTY = "qty";
    public static final String COLUMN_RATE = "rate";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_URL= "url";
    public static final String COLUMN_MRP= "mrp";
    public static final String COLUMN_ITEM_DESCRIPTION= "description";
    public static final String COLUMN_DISCOUNT= "discount";

}
