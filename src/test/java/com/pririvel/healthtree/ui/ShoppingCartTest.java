/*
 * Drives the shopping cart screen end to end under Robolectric. Each test fills the cart the way
 * the app does, through the product details or order detail screens, then opens
 * ShoppingCartActivity and checks the row and totals text, the toasts and what is visible. The
 * static helpers wrap each UI step. shows and toast poll with TestSupport.waitFor for up to ten
 * seconds because the screens answer asynchronously. The server's data gives product 102 a line
 * total of 160, 104 one of 135 and 116 one of 405, and a shipping charge of 40 applies below the
 * free-shipping amount.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping cart, filled the way the app fills it, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    /**
     * Started in setUp and stopped in tearDown, so each test runs against its own server.
     */
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in and waits for the wallet balance the cart's points section reads. */
    static void signIn(String user, String password) throws Exception {
        TestSupport.signIn(user, password);
        // The cart's points section reads this preference, so the helper polls for up to ten
        // seconds until it holds a value before any cart is opened.
        assertTrue(TestSupport.waitFor(() -> !Utils.readStrPreference(app(), "current_wallet").isEmpty(), 10000));
    }

    /** Adds a product through its details screen, opened with its id as a search suggestion does. */
    static void addToCart(String id) throws Exception {
        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(app(), ProductDetailsActivity.class).putExtra("id", id)).setup().get();
        View add = details.findViewById(R.id.layoutAddToCart);
        // The add button gets its click listener only once the screen has loaded the product, so
        // the click waits for it.
        assertTrue(TestSupport.waitFor(add::hasOnClickListeners, 10000));
        add.performClick();
        // Adding asks for confirmation; the positive button of the newest alert dialog accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Item Added to Cart Succesfully!");
    }

    /** Reorders a past order from its detail screen; returns that screen once it has opened the cart. */
    static Activity reorder(String orderId) throws Exception {
        Activity order = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app(), OrderDetailActivity.class).putExtra("orderid", orderId)).setup().get();
        order.findViewById(R.id.cmdReorder).performClick();
        // Waiting for the detail screen to finish makes sure the reorder has gone through before
        // the caller opens the cart.
        assertTrue(TestSupport.waitFor(order::isFinishing, 10000));
        return order;
    }

    /** Opens the cart as the toolbar's cart icon does. */
    static ShoppingCartActivity openCart() {
        return Robolectric.buildActivity(ShoppingCartActivity.class, new Intent(app(), ShoppingCartActivity.class)).setup().get();
    }

    /** Waits until the view shows the text. */
    static void shows(View root, int id, String text) throws Exception {
        TextView view = root.findViewById(id);
        // The wait's result is ignored on purpose: if the text never matches, the assertEquals
        // that follows fails and shows both texts.
        TestSupport.waitFor(() -> text.equals(view.getText().toString()), 10000);
        assertEquals(text, view.getText().toString());
    }

    static void shows(Activity screen, int id, String text) throws Exception {
        shows(screen.getWindow().getDecorView(), id, text);
    }

    /** Waits for the toast, then forgets the toasts shown so far. */
    static void toast(String text) throws Exception {
        assertTrue(text, TestSupport.waitFor(() -> ShadowToast.showedToast(text), 10000));
        // Clearing the recorded toasts lets a later call wait for the same text again, as
        // addToCart does for every product it adds.
        ShadowToast.reset();
    }

    static ViewGroup rows(Activity cart) {
        return cart.findViewById(R.id.layoutCart);
    }

    /** The totals card (the rows hold an R.id.lblTotal too). */
    static View sums(Activity cart) {
        return cart.findViewById(R.id.secondView);
    }

    /** Picks an item of a cart row's popup menu. */
    static void popup(View row, int item) {
        // The overflow click shows the row's menu; the chosen item is then handed straight to the
        // menu's click listener through its shadow.
        row.findViewById(R.id.imgOverflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Types into the field of the latest dialog and presses its button. */
    static void dialog(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
    }

    static void points(Activity cart, String points) {
        ((EditText) cart.findViewById(R.id.applyPointsHere)).setText(points);
        // The same lblApply button applies the typed points and, when clicked again, removes them,
        // as walletPointsAreAppliedAndRemoved shows.
        cart.findViewById(R.id.lblApply).performClick();
    }

    @Test
    public void rowsShowPricesAndShippingIsChargedBelowTheFreeAmount() throws Exception {
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        // The 160 subtotal is below the free-shipping amount, so 40 is charged.
        shows(cart, R.id.lblShippingCharges, "Rs. 40.0");
        View row = rows(cart).getChildAt(0);
        shows(row, R.id.lblProduct, "Tulsi Drops");
        // 180 is the struck-through price and 160 the line total: (180 − 160) / 180 = 11.11 %.
        shows(row, R.id.lblOff, "11.11% Off");
        shows(row, R.id.lblQty, "Qty- 1");
        shows(row, R.id.lblAmount, "Rs. 180");
        assertTrue((((TextView) row.findViewById(R.id.lblAmount)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        shows(row, R.id.lblTotal, "Rs.  160.0");
        shows(cart, R.id.lblSubtotal, "Rs. 160.0");
        // 160 subtotal + 40 shipping = 200.
        shows(sums(cart), R.id.lblTotal, "Rs. 200.0");
    }

    @Test
    public void changingTheQuantityUpdatesTheServerAndTheTotals() throws Exception {
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 200.0");
        View row = rows(cart).getChildAt(0);
        popup(row, R.id.one);
        dialog(R.id.changeQuantity, "4", R.id.actionSet);
        toast("Quantity Updated.");
        shows(row, R.id.lblQty, "Qty- 4");
        // Four at 160 = 640, which is above the free-shipping amount, so shipping drops to 0 and
        // the total equals the subtotal.
        shows(row, R.id.lblTotal, "640.00");
        shows(cart, R.id.lblSubtotal, "Rs. 640.0");
        shows(cart, R.id.lblShippingCharges, "Rs. 0.0");
        shows(sums(cart), R.id.lblTotal, "Rs. 640.0");
    }

    @Test
    public void removingALineTakesItOutOfTheCart() throws Exception {
        addToCart("102");
        addToCart("104");
        ShoppingCartActivity cart = openCart();
        // 160 + 135 + 40 shipping = 335; removing the first line leaves 135 + 40 = 175.
        shows(sums(cart), R.id.lblTotal, "Rs. 335.0");
        popup(rows(cart).getChildAt(0), R.id.two);
        toast("Cart Updated Succesfully!");
        assertEquals(1, rows(cart).getChildCount());
        shows(rows(cart).getChildAt(0), R.id.lblProduct, "Triphala Powder");
        shows(cart, R.id.lblSubtotal, "Rs. 135.0");
        shows(sums(cart), R.id.lblTotal, "Rs. 175.0");
    }

    @Test
    public void refreshBringsTheServerCartAndEmptyClearsIt() throws Exception {
        signIn("asha", "asha123");
        reorder("1001");
        ShoppingCartActivity cart = openCart();
        // The reordered items reach the server's cart, not this screen, so the cart shows no rows
        // until it is refreshed.
        assertEquals(0, rows(cart).getChildCount());
        shadowOf(cart).clickMenuItem(R.id.action_refresh);
        assertTrue(TestSupport.waitFor(() -> rows(cart).getChildCount() == 2, 10000));
        shows(rows(cart).getChildAt(0), R.id.lblProduct, "Ashwagandha Capsules");
        shows(rows(cart).getChildAt(1), R.id.lblQty, "Qty- 2");
        // Subtotal and total match because 530 is above the free-shipping amount, so no shipping
        // is added.
        shows(cart, R.id.lblSubtotal, "Rs. 530.0");
        shows(sums(cart), R.id.lblTotal, "Rs. 530.0");

        shadowOf(cart).clickMenuItem(R.id.action_empty_cart);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Your Cart is now empty.");
        // The rows go after the toast, so a short pause lets them clear before they are counted.
        TestSupport.settle(500);
        assertEquals(0, rows(cart).getChildCount());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.shoppingNull).getVisibility());
    }

    @Test
    public void pincodeCheckTellsWhetherItIsServed() throws Exception {
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        cart.findViewById(R.id.cardDeliveryOptions).performClick();
        dialog(R.id.userPincode, "560038", R.id.actionOk);
        toast("Credit/Debit Card and COD available");
        cart.findViewById(R.id.cardDeliveryOptions).performClick();
        // An empty pincode is answered as not served.
        dialog(R.id.userPincode, "", R.id.actionOk);
        toast("Service is not available for this Pincode");
    }

    @Test
    public void couponIsAppliedAndRemoved() throws Exception {
        addToCart("116");
        ShoppingCartActivity cart = openCart();
        // 405 + 40 shipping = 445; HEALTH10 later takes 30 off, giving 415.
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
        cart.findViewById(R.id.cardCouponOptions).performClick();
        dialog(R.id.userCoupon, "NOPE", R.id.actionApply);
        toast("Invalid coupon code");
        // A refused coupon leaves the applied-coupon card hidden.
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.appliedCardCouponOptions).getVisibility());

        cart.findViewById(R.id.cardCouponOptions).performClick();
        dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        toast("Coupon applied: Rs. 30 off");
        assertEquals(View.VISIBLE, cart.findViewById(R.id.appliedCardCouponOptions).getVisibility());
        shows(cart, R.id.appliedLblCouponvalue, "HEALTH10");
        shows(cart, R.id.lblCouponsValue, "- Rs.30");
        shows(sums(cart), R.id.lblTotal, "Rs. 415.0");

        // editCouponView removes the coupon: the entry card returns, the discount line goes and
        // the total is back at 445.
        cart.findViewById(R.id.editCouponView).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cardCouponOptions).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.lblCouponsValue).getVisibility());
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
    }

    @Test
    public void walletPointsAreAppliedAndRemoved() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(cart, R.id.availableAmount, "Available amount: Rs 250");
        // 405 + 160 = 565 is above the free-shipping amount, so no shipping is charged.
        shows(sums(cart), R.id.lblTotal, "Rs. 565.0");
        shows(cart, R.id.lblShippingCharges, "Rs. 0.0");
        points(cart, "100");
        toast("100 points applied");
        shows(cart, R.id.lblPointsValue, "- Rs.100.0");
        // The wallet balance of 250 drops by the 100 applied, to 150.
        shows(cart, R.id.availableAmount, "Available amount: Rs 150.0");
        // 465 after points is under the free-shipping amount of 500.
        shows(cart, R.id.lblShippingCharges, "Rs. 40.0");
        shows(sums(cart), R.id.lblTotal, "Rs. 505.0");

        // A second click on lblApply removes the points and restores the balance of 250.
        cart.findViewById(R.id.lblApply).performClick();
        shows(cart, R.id.availableAmount, "Available amount : Rs 250.0");
        assertEquals(View.GONE, cart.findViewById(R.id.lblPointsValue).getVisibility());
        shows(sums(cart), R.id.lblTotal, "Rs. 565.0");
        // The emptied field asks for an amount again.
        cart.findViewById(R.id.lblApply).performClick();
        toast("Enter amount to apply Points");
    }

    @Test
    public void refusedValuesLeaveTheCartAsItWas() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
        View row = rows(cart).getChildAt(0);
        popup(row, R.id.one);
        dialog(R.id.changeQuantity, "0", R.id.actionSet);
        // A quantity of 0 is refused. A dialog stays open, the newest one carries an OK button,
        // and the row keeps quantity 1.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.actionOk, "OK");
        shows(row, R.id.lblQty, "Qty- 1");

        cart.findViewById(R.id.cardCouponOptions).performClick();
        dialog(R.id.userCoupon, "", R.id.actionApply);
        toast("Field can not be empty");

        cart.findViewById(R.id.lblApply).performClick();
        toast("Enter amount to apply Points");
        // 500 is more than the 445 total and is refused. 300 is within the total but more than the
        // 250 wallet balance, so it is refused as well.
        points(cart, "500");
        toast("Points applied should be greater than cart total");
        points(cart, "300");
        toast("Points applied exceed your wallet balance");
        assertEquals(View.GONE, cart.findViewById(R.id.lblPointsValue).getVisibility());
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
    }

    @Test
    public void cartReadsAndSumsUnderACommaLocale() throws Exception {
        addToCart("102");
        // The default locale is global to the JVM, so the finally block restores it for the tests
        // that follow.
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ShoppingCartActivity cart = openCart();
            // Under a comma-decimal locale, the texts keep a dot decimal and the same sums as in
            // rowsShowPricesAndShippingIsChargedBelowTheFreeAmount.
            shows(rows(cart).getChildAt(0), R.id.lblTotal, "Rs.  160.0");
            shows(sums(cart), R.id.lblTotal, "Rs. 200.0");
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void couponAndPointsAnswersWithoutAFreeShippingAmount() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
        // As when the shipping fetch failed.
        Utils.writePreference(app(), "freeshipping", "");
        // The coupon's toast is not awaited; the pause lets the coupon request settle before
        // points are tried.
        cart.findViewById(R.id.cardCouponOptions).performClick();
        dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        TestSupport.settle(500);
        points(cart, "100");
        toast("100 points applied");
        shows(cart, R.id.lblPointsValue, "- Rs.100.0");
    }

    @Test
    public void aCouponLocksThePointsUntilItIsRemoved() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 445.0");
        cart.findViewById(R.id.cardCouponOptions).performClick();
        dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        toast("Coupon applied: Rs. 30 off");
        // While a coupon is applied, the points request changes nothing: no points line appears
        // and the total stays at 445 − 30 = 415.
        points(cart, "100");
        TestSupport.settle(500);
        assertEquals(View.GONE, cart.findViewById(R.id.lblPointsValue).getVisibility());
        shows(sums(cart), R.id.lblTotal, "Rs. 415.0");

        cart.findViewById(R.id.editCouponView).performClick();
        // Once the coupon is removed, the same 100 points are accepted.
        points(cart, "100");
        toast("100 points applied");
        shows(cart, R.id.lblPointsValue, "- Rs.100.0");
    }
}
