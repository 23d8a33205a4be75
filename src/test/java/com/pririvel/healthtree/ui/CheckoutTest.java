/*
 * Drives checkout from start to finish under Robolectric. Each test fills the cart with helpers
 * borrowed from ShoppingCartTest, clicks through the real activities, and uses next to take each
 * activity the previous one started and build it from that same intent, so the screens run in the
 * order the app chains them. A ShopServer from TestSupport.startServer is held for each test and
 * stopped after it. Assertions read labels, toasts, intent extras and registered receivers. The
 * last test points the app at a local socket that never answers, to count order-confirmation
 * posts.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.fragment.FragmentGuest;
import com.pririvel.healthtree.fragment.FragmentLogin;
import com.pririvel.healthtree.fragment.FragmentNewAddress;
import com.pririvel.healthtree.fragment.FragmentSaveAddress;
import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.pririvel.healthtree.ui.ShoppingCartTest.addToCart;
import static com.pririvel.healthtree.ui.ShoppingCartTest.app;
import static com.pririvel.healthtree.ui.ShoppingCartTest.openCart;
import static com.pririvel.healthtree.ui.ShoppingCartTest.rows;
import static com.pririvel.healthtree.ui.ShoppingCartTest.shows;
import static com.pririvel.healthtree.ui.ShoppingCartTest.signIn;
import static com.pririvel.healthtree.ui.ShoppingCartTest.sums;
import static com.pririvel.healthtree.ui.ShoppingCartTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout as a guest and signed in, through the real screens, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Set in setUp and stopped in tearDown, so no server outlives its test.
     */
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        server.stop();
    }

    /** Opens the screen the activity (or one of its pages) started, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // peekNextStartedActivity leaves the intent queued. waitFor polls for up to 10000 ms
        // rather than checking once, so a start that comes some time after the click still counts.
        // A timeout fails here instead of letting a null intent through.
        assertTrue(TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        // Consumes the queued intent, so a later next on the same activity sees the following
        // start, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the app opened a different screen than the one the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the target from the exact intent the app sent, so its extras arrive. setup takes
        // it through create, start and resume before any view is read.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Sets the text directly, without key events. The id must name an EditText on that page or the
     * cast fails.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Fills the new-address form and saves it. */
    private static void saveAddress(View form, String name, String phone, String address, String pin) {
        // Only name, phone, street and pin code vary between tests; the other four fields are
        // fixed. The click on cmdLogin saves the form.
        type(form, R.id.txtName, name);
        type(form, R.id.txtContactNumber, phone);
        type(form, R.id.txtAddress, address);
        type(form, R.id.txtAddressOne, "Near the park");
        type(form, R.id.txtCity, "Bengaluru");
        type(form, R.id.txtState, "Karnataka");
        type(form, R.id.txtCountry, "India");
        type(form, R.id.txtPinCode, pin);
        form.findViewById(R.id.cmdLogin).performClick();
    }

    /** From a cart with lines: Checkout, then the saved address's Continue. */
    private static ReviewOrder reviewWithSavedAddress(ShoppingCartActivity cart) throws Exception {
        // Suits only a signed-in cart with a saved address: checkout then goes straight to
        // ShipAddress, not to the LoginGuest screen that a guest meets.
        cart.findViewById(R.id.cmdCheckOut).performClick();
        ShipAddress ship = next(cart, ShipAddress.class);
        View saved = TestSupport.page(ship, FragmentSaveAddress.class);
        // A visible address_layout shows that the saved address loaded, and the name check ties it
        // to the signed-in user.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.address_layout).getVisibility());
        shows(saved, R.id.lblName, "Asha Rao");
        saved.findViewById(R.id.cmdContinue).performClick();
        return next(ship, ReviewOrder.class);
    }

    /**
     * Finds a cart row by its product label rather than by position, since row order is not
     * asserted. The first match wins, and a missing name fails with AssertionError.
     */
    private static View row(Activity cart, String name) {
        ViewGroup rows = rows(cart);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.lblProduct)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void guestChecksOutWithANewAddressAndPaysOnDelivery() throws Exception {
        // One product: its 160.0 plus 40.0 shipping gives the 200.0 total, which is checked on
        // both the cart and the review.
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 200.0");
        cart.findViewById(R.id.cmdCheckOut).performClick();
        LoginGuest login = next(cart, LoginGuest.class);
        View guest = TestSupport.page(login, FragmentGuest.class);
        // An email with no dot after the at-sign is refused by toast and the page stays open, so
        // the same view is typed into again.
        type(guest, R.id.txtGuestUserName, "meena@example");
        guest.findViewById(R.id.cmdLogin).performClick();
        toast("Please Provide a Valid User Email-id.");
        type(guest, R.id.txtGuestUserName, "meena@example.com");
        guest.findViewById(R.id.cmdLogin).performClick();

        // A guest has no saved address, so the new-address page opens with the guest's email
        // already filled in.
        ShipAddress ship = next(login, ShipAddress.class);
        View form = TestSupport.page(ship, FragmentNewAddress.class);
        shows(form, R.id.txtEmail, "meena@example.com");
        saveAddress(form, "Meena Iyer", "9000000001", "5 Lake View", "560001");
        ReviewOrder review = next(ship, ReviewOrder.class);
        shows(review, R.id.lblName, "Meena Iyer");
        shows(review, R.id.lblAddress, "5 Lake View");
        shows(review, R.id.lblPhone, "9000000001");
        // The first child of layoutParent is the line for the single product.
        View line = ((ViewGroup) review.findViewById(R.id.layoutParent)).getChildAt(0);
        shows(line, R.id.lblItemName, "Tulsi Drops");
        shows(line, R.id.lblPrice, "Rs. 160.0");
        shows(review, R.id.lblSubtotal, "Rs. 160.0");
        shows(review, R.id.lblShippingCharges, "Rs. 40.0");
        shows(review, R.id.lblTotal, "Rs. 200.0");

        review.findViewById(R.id.proPayment).performClick();
        PaymentActivity pay = next(review, PaymentActivity.class);
        shows(pay, R.id.lblPaymentSummary, "Pay cash on delivery for 1 item(s): Rs. 200.0");
        pay.findViewById(R.id.cmdOrder).performClick();
        PlacedOrder placed = next(pay, PlacedOrder.class);
        shows(placed, R.id.lblOrderNumber, "HT1004");
        shows(placed, R.id.lblName, "Meena Iyer");
        shows(placed, R.id.lblPhoneNumber, "9000000001");
        shows(placed, R.id.lblTotal, "200.0");
        shows(placed, R.id.lblNumItems, "1");
        // Placing the order empties the cart: a freshly opened cart has no rows.
        assertEquals(0, rows(openCart()).getChildCount());
        placed.findViewById(R.id.cmdContinueShopping).performClick();
        // Read without waiting, so the click itself must start the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(placed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestSigningInAtCheckoutGoesOnToTheAddressWithTheCoupon() throws Exception {
        addToCart("116");
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        // The coupon is applied from the cart's dialog before checkout, while still signed out.
        cart.findViewById(R.id.cardCouponOptions).performClick();
        ShoppingCartTest.dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        shows(cart, R.id.appliedLblCouponvalue, "HEALTH10");
        cart.findViewById(R.id.cmdCheckOut).performClick();
        LoginGuest login = next(cart, LoginGuest.class);
        // The signed-out checkout lands on LoginGuest; this test uses its login page rather than
        // its guest page.
        View page = TestSupport.page(login, FragmentLogin.class);
        type(page, R.id.txtUserName, "asha");
        type(page, R.id.txtPassword, "asha123");
        page.findViewById(R.id.btnLogin).performClick();
        toast("Logged in Successfully.");
        ShipAddress ship = next(login, ShipAddress.class);
        // The login screen finishes once it has started the address screen.
        assertTrue(login.isFinishing());
        // The coupon code reaches the address screen both as its own extra and inside the sendInfo
        // text.
        assertEquals("HEALTH10", ship.getIntent().getStringExtra("passCouponValue"));
        assertTrue(ship.getIntent().getStringExtra("sendInfo").contains("HEALTH10"));
    }

    @Test
    public void signedInCheckoutUsesTheSavedAddressWithCouponAndPoints() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 565.0");
        // Points are applied before the coupon here.
        ShoppingCartTest.points(cart, "100");
        toast("100 points applied");
        cart.findViewById(R.id.cardCouponOptions).performClick();
        ShoppingCartTest.dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        // After the coupon is applied, the latest toast still reads the points message.
        toast("100 points applied");
        shows(cart, R.id.appliedLblCouponvalue, "HEALTH10");

        ReviewOrder review = reviewWithSavedAddress(cart);
        shows(review, R.id.lblName, "Asha Rao");
        shows(review, R.id.lblAddress, "12 MG Road");
        shows(review, R.id.lblSubtotal, "Rs. 565.0");
        shows(review, R.id.lblCouponCharges, "- Rs.30");
        shows(review, R.id.lblPointsValue, "- Rs.100");
        shows(review, R.id.lblShippingCharges, "Rs. 40.0");
        // Worked total: subtotal 565, less 30 coupon, less 100 points, is 435; adding 40 shipping
        // gives 475.
        shows(review, R.id.lblTotal, "Rs. 475.0");
        review.findViewById(R.id.proPayment).performClick();
        PaymentActivity pay = next(review, PaymentActivity.class);
        shows(pay, R.id.lblPaymentSummary, "Pay cash on delivery for 2 item(s): Rs. 475.0");
        pay.findViewById(R.id.cmdOrder).performClick();
        shows(next(pay, PlacedOrder.class), R.id.lblOrderNumber, "HT1004");
        // The server records the amount shown: points took the total under the free-shipping amount.
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, new Intent(app(), OrderHistoryActivity.class)).setup().get();
        ViewGroup orders = (ViewGroup) history.findViewById(R.id.layoutHistory);
        // The first of the three history rows is the order just placed, at the same 475 the review
        // showed. waitFor allows up to 10000 ms for the rows to load.
        assertTrue(TestSupport.waitFor(() -> orders.getChildCount() == 3, 10000));
        shows(orders.getChildAt(0), R.id.lblOrderTotal, "Rs.475");
    }

    @Test
    public void signedInNewAddressIsSavedToTheServer() throws Exception {
        signIn("ravi", "ravi123");
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 200.0");
        cart.findViewById(R.id.cmdCheckOut).performClick();
        ShipAddress ship = next(cart, ShipAddress.class);
        View saved = TestSupport.page(ship, FragmentSaveAddress.class);
        // This user starts with no saved address, so the saved page shows its empty state while
        // the new-address page is filled in.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.no_address).getVisibility());
        saveAddress(TestSupport.page(ship, FragmentNewAddress.class), "Ravi Kumar", "9123456780", "4 Park Street", "560001");
        toast("Address Saved Successfully.");
        shows(next(ship, ReviewOrder.class), R.id.lblAddress, "4 Park Street");
        // The saved page, built before the save, now shows the new address and its address layout.
        shows(saved, R.id.lblAddress1, "4 Park Street");
        assertEquals(View.VISIBLE, saved.findViewById(R.id.address_layout).getVisibility());

        // Signed out (what the app's logout does) and in again: the address comes back from the server.
        Utils.clearData(app());
        signIn("ravi", "ravi123");
        // A new ShipAddress built after signing in again shows the address, so it was held on the
        // server and not only in cleared local data.
        ShipAddress again = Robolectric.buildActivity(ShipAddress.class, new Intent(app(), ShipAddress.class)).setup().get();
        shows(TestSupport.page(again, FragmentSaveAddress.class), R.id.lblAddress1, "4 Park Street");
    }

    @Test
    public void addressIsEditedFromTheReview() throws Exception {
        signIn("asha", "asha123");
        // Built with no extras, the review shows the signed-in user's saved address.
        ReviewOrder review = Robolectric.buildActivity(ReviewOrder.class, new Intent(app(), ReviewOrder.class)).setup().get();
        shows(review, R.id.lblAddress, "12 MG Road");
        review.findViewById(R.id.editView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog's positive button opens ShipAddress with the form filled from the
        // saved address; only the street line is changed before saving.
        ShipAddress ship = next(review, ShipAddress.class);
        View form = TestSupport.page(ship, FragmentNewAddress.class);
        shows(form, R.id.txtName, "Asha Rao");
        shows(form, R.id.txtPinCode, "560038");
        type(form, R.id.txtAddress, "7 Church Street");
        form.findViewById(R.id.cmdLogin).performClick();
        toast("Address Saved Successfully.");
        shows(next(ship, ReviewOrder.class), R.id.lblAddress, "7 Church Street");
    }

    @Test
    public void changedLinesSendTheReviewBackToTheCartMarked() throws Exception {
        signIn("asha", "asha123");
        // The first reorder's lines stay in the cart; the second is followed into the cart, which
        // then holds four rows.
        ShoppingCartTest.reorder("1001");
        ShoppingCartActivity cart = next(ShoppingCartTest.reorder("1002"), ShoppingCartActivity.class);
        assertTrue(TestSupport.waitFor(() -> rows(cart).getChildCount() == 4, 10000));
        ReviewOrder review = reviewWithSavedAddress(cart);
        review.findViewById(R.id.proPayment).performClick();
        // With lines changed, paying finishes the review instead of opening the payment screen.
        assertTrue(TestSupport.waitFor(review::isFinishing, 10000));
        // One cart is started, marked with both lists.
        ShoppingCartActivity changed = next(review, ShoppingCartActivity.class);
        // A changed price shows the new price in lblNew, an unchanged line hides lblNew, and an
        // unavailable line shows the out-of-stock text.
        shows(row(changed, "Ashwagandha Capsules"), R.id.lblNew, "Rs. 280");
        assertEquals(View.VISIBLE, row(changed, "Ashwagandha Capsules").findViewById(R.id.lblNew).getVisibility());
        assertEquals(View.GONE, row(changed, "Wild Forest Honey").findViewById(R.id.lblNew).getVisibility());
        shows(row(changed, "Amla Juice"), R.id.lblNew, "Out of stock.");
        assertEquals(View.VISIBLE, row(changed, "Amla Juice").findViewById(R.id.lblNew).getVisibility());
    }

    /**
     * Builds a review from a coupon code and a sendInfo reply as if the cart had passed them, so
     * the reply alone decides how the coupon affects the total.
     */
    private static ReviewOrder reviewWithCoupon(String sendInfo) {
        Intent intent = new Intent(app(), ReviewOrder.class).putExtra("couponPassValue", "HEALTH10").putExtra("sendInfo", sendInfo);
        return Robolectric.buildActivity(ReviewOrder.class, intent).setup().get();
    }

    @Test
    public void refusedCouponKeepsTheTotalAndARefusedOrderIsReported() throws Exception {
        signIn("asha", "asha123");
        addToCart("102");
        shows(sums(openCart()), R.id.lblTotal, "Rs. 200.0");
        // With responsecode 1002, no deduction is shown and the total stays at the cart's 200.0.
        ReviewOrder review = reviewWithCoupon("{\"responsecode\":\"1002\",\"msg\":\"Coupon HEALTH10 needs a cart value of at least Rs. 300\"}");
        shows(review, R.id.lblTotal, "Rs. 200.0");
        review.findViewById(R.id.proPayment).performClick();
        // Paying then gets the order refused, and the refusal is reported by toast.
        toast("Your order could not be placed. Please Retry!");
    }

    @Test
    public void acceptedCouponIsTotalledUnderACommaLocale() throws Exception {
        // The default locale is saved and restored in finally, so the German setting cannot reach
        // later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The free-shipping amount and the shipping charge that the review figures its total
            // against.
            Utils.writePreference(app(), "freeshipping", "500");
            Utils.writePreference(app(), "shippingcharges", "40");
            // No cart lines: the total is the coupon's shipping less its deduction.
            ReviewOrder review = reviewWithCoupon("{\"responsecode\":\"1000\",\"msg\":\"Coupon applied\",\"od\":{\"deducted_amount\":\"30\",\"shipping\":\"40\"}}");
            // Worked total: 40 shipping less the 30 deduction is 10. The label must read 10.0 with
            // a point even though the default locale writes decimals with a comma.
            shows(review, R.id.lblTotal, "Rs. 10.0");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void couponAfterPointsShowsTheShippingItBrings() throws Exception {
        signIn("asha", "asha123");
        addToCart("116");
        addToCart("102");
        ShoppingCartActivity cart = openCart();
        shows(sums(cart), R.id.lblTotal, "Rs. 565.0");
        ShoppingCartTest.points(cart, "50");
        toast("50 points applied");
        cart.findViewById(R.id.cardCouponOptions).performClick();
        ShoppingCartTest.dialog(R.id.userCoupon, "HEALTH10", R.id.actionApply);
        toast("50 points applied");
        ReviewOrder review = reviewWithSavedAddress(cart);
        shows(review, R.id.lblShippingCharges, "Rs. 40.0");
        // Worked total: 565, less 30 coupon, less 50 points, is 485; adding the 40 shipping shown
        // above gives 525.
        shows(review, R.id.lblTotal, "Rs. 525.0");
    }

    @Test
    public void savedAddressPageLetsGoOfItsReceiver() throws Exception {
        ActivityController<ShipAddress> ship = Robolectric.buildActivity(ShipAddress.class, new Intent(app(), ShipAddress.class)).setup();
        // recreate destroys the first instance and builds another, so a receiver left behind by
        // the old one would make the count two.
        ship.recreate();
        assertEquals(1, addressReceivers());
        // After pause, stop and destroy, none may remain.
        ship.pause().stop().destroy();
        assertEquals(0, addressReceivers());
    }

    private static long addressReceivers() {
        // Counts the application's receivers whose filter has the address action, whatever other
        // actions the filter holds.
        return shadowOf((Application) app()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(Config.ADDRESS_INTENT)).count();
    }

    @Test
    public void unansweredOrderConfirmationIsPostedOnce() throws Exception {
        // The confirm URL is a format string. The fixed part before its first % is what a request
        // line must contain to count as a post.
        String confirm = Config.URL_CHECKOUT_CONFIRM.substring(0, Config.URL_CHECKOUT_CONFIRM.indexOf('%'));
        AtomicInteger posts = new AtomicInteger();
        // Copy-on-write because the listener thread adds sockets while the finally block iterates
        // them.
        List<Socket> open = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port. Connections are accepted and read but never answered,
        // so the app's request stays pending.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The loop ends when closing the server socket makes accept throw; the catch below
            // absorbs that.
            Thread listener = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = silent.accept();
                        open.add(socket);
                        // Reads only the first line, the request line, which is enough to
                        // recognise the confirm path.
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        if (line != null && line.contains(confirm)) posts.incrementAndGet();
                    }
                } catch (Exception e) {
                    // the server socket was closed
                }
            });
            // Daemon, so a listener still blocked in accept cannot keep the JVM alive.
            listener.setDaemon(true);
            listener.start();
            // Sets the property named by SERVER_URL_SETTING to the silent socket's address.
            System.setProperty(Config.SERVER_URL_SETTING, "http://localhost:" + silent.getLocalPort() + "/");
            PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class,
                    new Intent(app(), PaymentActivity.class).putExtra("finalTotal", "200.0")).setup().get();
            pay.findViewById(R.id.cmdOrder).performClick();
            Dialog wait = ShadowDialog.getLatestDialog();
            // Waits up to 45000 ms for a second post or for the wait dialog to close, whichever
            // comes first. Exactly one post must then have arrived: a repeat would push the count
            // to two.
            assertTrue(TestSupport.waitFor(() -> posts.get() > 1 || !wait.isShowing(), 45000));
            assertEquals(1, posts.get());
        } finally {
            // Closes the accepted connections; the server socket itself is closed by
            // try-with-resources.
            for (Socket socket : open) socket.close();
        }
    }
}
