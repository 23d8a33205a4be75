package com.pririvel.healthtree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the local cart in the "cart" table read and written by
 * CartItem (its COLUMN_* names). Discount is stored as a real; CartItem reads it back as text.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "healthtree.db";
    /**
     * Raising this makes onUpgrade drop the cart table and its rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CART = "cart";

    /**
     * Column names come from CartItem. onCreate runs only for a new database, so existing installs
     * keep the old table until the version is raised.
     */
    private static final String CREATE_TABLE_CART = "create table " + TABLE_CART + " ("
            + CartItem.COLUMN_ID + " integer primary key autoincrement, "
            + CartItem.COLUMN_ITEM_ID + " integer, "
            + CartItem.COLUMN_ITEM_NAME + " text, "
            + CartItem.COLUMN_QTY + " integer, "
            + CartItem.COLUMN_RATE + " real, "
            + CartItem.COLUMN_AMOUNT + " real, "
            + CartItem.COLUMN_URL + " text, "
            + CartItem.COLUMN_MRP + " text, "
            + CartItem.COLUMN_ITEM_DESCRIPTION + " text, "
            + CartItem.COLUMN_DISCOUNT + " real);";

    public DBHelper(Context context) {
        // null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not yet exist.
        database.execSQL(CREATE_TABLE_CART);
    }

    /**
     * The cart is a local copy of the server's, so an upgrade simply starts it afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("drop table if exists " + TABLE_CART);
        onCreate(database);
    }
}
