/*
 * Drives the signed-in account screens in Robolectric against a fresh ShopServer per test. It
 * moves between screens by taking the Intent each activity starts and building the target activity
 * from it. Assertions rest on the server's canned data (users asha and ravi, orders HT1001 and
 * HT1002, wallet balances) and on the app's shared preferences and local cart database, which
 * helpers read directly. Server answers arrive only while TestSupport.waitFor pumps the main
 * looper, so every check of an asynchronous result polls with a timeout.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.fragment.FragmentSignup;
import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's screens: my account, order history and detail, my wallet, refer and earn. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Started before and stopped after each test, so each test talks to its own server instance.
     */
    private ShopServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startServer also points Config at the new port, so the app's requests reach this
        // instance.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be read at once.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen the activity starts next, once it has asked for one. */
    private static Intent next(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // peek waits without consuming; get then removes the intent, so the next call sees the
        // screen started after it.
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null, 10000));
        return shadow.getNextStartedActivity();
    }

    /** The text of the view with that id in each row of the list, once it holds that many rows. */
    private static List<String> rows(ViewGroup list, int count, int id) throws Exception {
        // Waits for exactly count rows; a list that never holds that many fails the assertion
        // after 10 s.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == count, 10000));
        List<String> texts = new ArrayList<>();
        // Example: two rows whose lblQty read "Qty- 1" and "Qty- 2" give a list that prints as
        // [Qty- 1, Qty- 2], the form the tests compare against.
        for (int i = 0; i < count; i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return Utils.readStrPreference(app, key);
    }

    private void signIn(String user, String password, String wallet) throws Exception {
        TestSupport.signIn(user, password);
        // Sign-in is done once isLogged holds, but the balance is fetched separately, so this also
        // waits for current_wallet to hold the expected amount, such as "250" for asha.
        assertTrue(TestSupport.waitFor(() -> wallet.equals(pref("current_wallet")), 10000));
    }

    private int localQuantity(int productId) {
        CartItem db = new CartItem(app);
        db.open();
        int qty = 0;
        // Scans every local line; if several share the product id, the last one's quantity wins,
        // and 0 means the product has no line.
        for (CartItem item : db.getAllCartItems(app)) if (item.getItemid() == productId) qty = item.getQty();
        db.close();
        return qty;
    }

    @Test
    public void orderHistoryReordersAndOrderDetailAddsAndReorders() throws Exception {
        TestSupport.signIn("asha", "asha123");
        MyAccount account = start(MyAccount.class, new Intent(app, MyAccount.class));
        assertEquals("asha", text(account, R.id.lblUserName));
        assertEquals("asha@example.com", text(account, R.id.lblEmail));
        account.findViewById(R.id.cmdOrderHistory).performClick();

        // The order-history click only asked for a screen; next consumes that intent and the
        // activity is built from it.
        OrderHistoryActivity history = start(OrderHistoryActivity.class, next(account));
        ViewGroup orders = (ViewGroup) history.findViewById(R.id.layoutHistory);
        assertEquals("[Order # HT1002, Order # HT1001]", rows(orders, 2, R.id.lblOrderHeader).toString());
        // The rows list HT1002 before HT1001, so row 1 is HT1001, whose reorder must open the cart
        // with fetch set to "1".
        orders.getChildAt(1).findViewById(R.id.cmdReorder).performClick();
        Intent cartIntent = next(history);
        assertEquals("1", cartIntent.getStringExtra("fetch"));
        ShoppingCartActivity cart = start(ShoppingCartActivity.class, cartIntent);
        ViewGroup lines = (ViewGroup) cart.findViewById(R.id.layoutCart);
        assertEquals("[Ashwagandha Capsules, Triphala Powder]", rows(lines, 2, R.id.lblProduct).toString());
        assertEquals("[Qty- 1, Qty- 2]", rows(lines, 2, R.id.lblQty).toString());

        // history and its list stay alive after the cart screen was built, so the same row can be
        // tapped again.
        orders.getChildAt(1).findViewById(R.id.imgDetail).performClick();
        OrderDetailActivity detail = start(OrderDetailActivity.class, next(history));
        assertEquals("Order #  HT1001", text(detail, R.id.lblOrderHeader));
        assertEquals("Shipped", text(detail, R.id.lblOrderStatus));
        ViewGroup items = (ViewGroup) detail.findViewById(R.id.layoutOrderDetail);
        assertEquals("[Ashwagandha Capsules, Triphala Powder]", rows(items, 2, R.id.lblHeading).toString());
        assertEquals("[Qty 1, Qty 2]", rows(items, 2, R.id.lblQty).toString());
        // One more of the first item: the cart line reordered above goes from 1 to 2.
        List<String> sent = BrowsingTest.sentBodies();
        items.getChildAt(0).findViewById(R.id.cmdAddToCart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reorder above left product 101 at quantity 1; adding one more of it makes 2.
        assertTrue(TestSupport.waitFor(() -> localQuantity(101) == 2, 10000));
        assertEquals("Cart Updated Succesfully!", ShadowToast.getTextOfLatestToast());
        // A signed-in user's update is not flagged as a guest's.
        assertFalse(String.join("&", sent).contains("guest="));

        // Reordering from the detail screen must start the cart and finish the detail screen.
        detail.findViewById(R.id.cmdReorder).performClick();
        cart = start(ShoppingCartActivity.class, next(detail));
        assertTrue(detail.isFinishing());
        // The order's lines were added to the account's cart again (the local lines show until the server's arrive).
        ViewGroup again = (ViewGroup) cart.findViewById(R.id.layoutCart);
        // The wait ends only when the second line reads Qty- 4, that is once the server's updated
        // lines are shown.
        assertTrue(TestSupport.waitFor(() -> again.getChildCount() == 2
                && "Qty- 4".equals(((TextView) again.getChildAt(1).findViewById(R.id.lblQty)).getText().toString()), 10000));
        // Ashwagandha goes 2 + 1 = 3 and Triphala 2 + 2 = 4, the order's quantities added on top
        // of the cart.
        assertEquals("[Qty- 3, Qty- 4]", rows(again, 2, R.id.lblQty).toString());
    }

    @Test
    public void walletShowsBalanceAgainstTheMinimumAndKeepsIt() throws Exception {
        // At login the balance is fetched and kept; the wallet shows it: above the minimum.
        signIn("asha", "asha123", "250");
        MyWallet wallet = start(MyWallet.class, new Intent(app, MyWallet.class));
        // The kept value 250 is shown with one decimal place.
        assertEquals("Rs 250.0", text(wallet, R.id.txtShowBalance));
        assertEquals("Redeem Money : Rs 250.0", text(wallet, R.id.redeemMoneyValue));
        // 250 is above the minimum (Rs 100.0, as shown for ravi below), so the below-minimum
        // notice stays hidden.
        assertEquals(View.GONE, wallet.findViewById(R.id.lblMinReedemValueCheckout).getVisibility());

        // Nothing kept: the wallet asks the server, shows the balance below the minimum and keeps it.
        signIn("ravi", "ravi123", "40");
        // Clearing the kept balance makes the wallet ask the server itself rather than show the
        // value stored at login.
        Utils.writePreference(app, "current_wallet", "");
        MyWallet below = start(MyWallet.class, new Intent(app, MyWallet.class));
        assertTrue(TestSupport.waitFor(() -> "Rs 40.0".equals(text(below, R.id.txtShowBalance)), 10000));
        assertEquals("Min Amount: Rs 100.0", text(below, R.id.mimimumValue));
        assertEquals(View.VISIBLE, below.findViewById(R.id.lblMinReedemValueCheckout).getVisibility());
        assertEquals(View.GONE, below.findViewById(R.id.lblReedemValueCheckout).getVisibility());
        // With the server gone, Rs 40.0 can only come from the balance the previous wallet screen
        // stored.
        server.stop();
        assertEquals("Rs 40.0", text(start(MyWallet.class, new Intent(app, MyWallet.class)), R.id.txtShowBalance));
    }

    @Test
    public void referEarnSharesTheCodeAndASignUpWithItCreditsTheWallet() throws Exception {
        signIn("asha", "asha123", "250");
        ReferEarn refer = start(ReferEarn.class, new Intent(app, ReferEarn.class));
        assertEquals("asha", text(refer, R.id.lblInviteCode));
        refer.findViewById(R.id.cmdShare).performClick();
        // The share button starts a chooser; the real ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent chooser = next(refer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("invite code asha "));

        LoginSignup screen = start(LoginSignup.class, new Intent(app, LoginSignup.class));
        // A new user signs up with asha's invite code.
        View page = TestSupport.page(screen, FragmentSignup.class);
        ((EditText) page.findViewById(R.id.txtFirstName)).setText("Neha");
        ((EditText) page.findViewById(R.id.txtEmail)).setText("neha@example.com");
        ((EditText) page.findViewById(R.id.txtPassword)).setText("neha123");
        ((EditText) page.findViewById(R.id.txtContactNumber)).setText("9000000001");
        page.findViewById(R.id.rdbFemale).performClick();
        ((EditText) page.findViewById(R.id.txtInviteCode)).setText("asha");
        page.findViewById(R.id.cmdRegister).performClick();
        // Registration counts as done when the screen finishes and accountname holds the new
        // email.
        assertTrue(TestSupport.waitFor(() -> screen.isFinishing() && "neha@example.com".equals(pref("accountname")), 10000));

        // Signing asha in again fetches her balance, which must now be 300: the 250 before plus 50
        // credited for the sign-up with her code.
        signIn("asha", "asha123", "300");
    }

    @Test
    public void signedOutOfflineAndOutOfStockAreRefused() throws Exception {
        // Nobody is signed in yet, so order history finishes at once.
        OrderHistoryActivity history = start(OrderHistoryActivity.class, new Intent(app, OrderHistoryActivity.class));
        assertTrue(history.isFinishing());
        MyWallet wallet = start(MyWallet.class, new Intent(app, MyWallet.class));
        // Signed out, the wallet's balance request fails with this toast and the main layout stays
        // hidden.
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("Could not Track user wallet balance. Please Retry!!"), 10000));
        assertEquals(View.GONE, wallet.findViewById(R.id.main_lay).getVisibility());

        TestSupport.signIn("asha", "asha123");
        // Order 1002 holds an out-of-stock product as its first line.
        Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("orderid", "1002").putExtra("orderno", "HT1002");
        OrderDetailActivity detail = start(OrderDetailActivity.class, intent);
        ViewGroup items = (ViewGroup) detail.findViewById(R.id.layoutOrderDetail);
        assertEquals("[Amla Juice, Wild Forest Honey]", rows(items, 2, R.id.lblHeading).toString());
        View add = items.getChildAt(0).findViewById(R.id.cmdAddToCart);
        add.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Online, the server refuses the add with the product's out-of-stock message.
        assertTrue(TestSupport.waitFor(() -> "Amla Juice is out of stock".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Offline, the same add is refused with the connectivity toast, and the local cart must
        // hold nothing for product 105.
        TestSupport.networkDown();
        add.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> "Internet is not Connected!!".equals(ShadowToast.getTextOfLatestToast()), 1000));
        assertEquals(0, localQuantity(105));
    }

    @Test
    public void upLeavesTheWalletAndTheOrderHistory() throws Exception {
        signIn("asha", "asha123", "250");
        for (Class<? extends Activity> cls : java.util.Arrays.asList(MyWallet.class, OrderHistoryActivity.class)) {
            Activity screen = start(cls, new Intent(app, cls));
            // Up is delivered as the android.R.id.home menu item; each screen must finish without
            // starting another one.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(cls.getSimpleName(), screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
