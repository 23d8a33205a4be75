/*
 * Exercises the login and sign-up screen under Robolectric against a local shop server started for
 * each test. Results are checked through toasts, through preferences read with Utils, and through
 * the local cart table. Form tests get a fragment's view with TestSupport.page, type into its
 * fields and click. They then poll for a toast, for the screen to finish or for the stored wallet,
 * because server answers arrive asynchronously. Two tests first put a product in the guest cart
 * through ProductDetailsActivity to check that logging in or signing up keeps it, and the social
 * paths are followed only as far as the permission request, the dialogs and the error handling.
 */
package com.pririvel.healthtree.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.fragment.FragmentLogin;
import com.pririvel.healthtree.fragment.FragmentSignup;
import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginSignup: log in, forgot password, sign up and the social buttons, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest {

    private ShopServer server;
    /**
     * The application context shared by the preference and cart helpers, so they read the same
     * stores the screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String toastAfter(View button) throws Exception {
        // Reset first so a toast from an earlier step cannot satisfy the wait. Returns null if no
        // toast appears within ten seconds, because the result of waitFor is ignored.
        ShadowToast.reset();
        button.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<String> cartLines() {
        // Opens the cart database on each call and closes it before returning, so it can be polled
        // inside waitFor. Each line is the item id, " x" and the quantity, for example "102 x1".
        CartItem db = new CartItem(app);
        db.open();
        List<String> lines = new ArrayList<>();
        for (CartItem item : db.getAllCartItems(app)) lines.add(item.getItemid() + " x" + item.getQty());
        db.close();
        return lines;
    }

    private String pref(String key) {
        return Utils.readStrPreference(app, key);
    }

    /** A guest puts a product in the cart; the server keeps it as the guest's cart. */
    private void guestAddsTulsiDrops() throws Exception {
        Intent product = new Intent(app, ProductDetailsActivity.class).putExtra("id", "102");
        // Product 102 is loaded from the server. The add button is clicked only after the name
        // shows, so the click acts on the loaded product.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, product).setup().get();
        TextView name = (TextView) details.findViewById(R.id.lblName);
        assertTrue(TestSupport.waitFor(() -> "Tulsi Drops".contentEquals(name.getText()), 10000));
        details.findViewById(R.id.layoutAddToCart).performClick();
        // Adding to the cart asks for confirmation in an alert, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single local row shows the guest's add was stored before any login.
        assertTrue(TestSupport.waitFor(() -> cartLines().size() == 1, 10000));
    }

    @Test
    public void logInKeepsTheSessionAddressCartAndWallet() throws Exception {
        guestAddsTulsiDrops();

        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        View page = TestSupport.page(screen, FragmentLogin.class);
        type(page, R.id.txtUserName, "asha");
        type(page, R.id.txtPassword, "asha123");
        page.findViewById(R.id.btnLogin).performClick();
        // The screen can finish before the wallet arrives, so both conditions are awaited.
        // Checking isFinishing alone could read the wallet too early.
        assertTrue(TestSupport.waitFor(() -> screen.isFinishing() && !pref("current_wallet").isEmpty(), 10000));

        assertEquals("Logged in Successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.isLogged(app));
        assertFalse(pref("accesstoken").isEmpty());
        assertEquals("asha", pref("accountname"));
        assertEquals("asha@example.com", pref("email"));
        assertTrue(Utils.readBooleanPreference(app, "addressSaved"));
        // Joins the saved address fields into one line so that a single comparison covers all
        // five.
        assertEquals("Asha Rao, 12 MG Road, Bengaluru 560038, 9876543210",
                pref("name") + ", " + pref("address1") + ", " + pref("city") + " " + pref("zip") + ", " + pref("phone"));
        // The local cart was emptied and refilled from the account's cart, which took in the guest's.
        assertEquals("[102 x1]", cartLines().toString());
        // The wallet values come from the account's data on the server, stored as strings.
        assertEquals("250", pref("current_wallet"));
        assertEquals("100", pref("minimum_wallet"));
    }

    @Test
    public void wrongPasswordAndUnknownEmailAreRefused() throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        View page = TestSupport.page(screen, FragmentLogin.class);
        type(page, R.id.txtUserName, "asha");
        type(page, R.id.txtPassword, "wrong1");
        // A refused login raises a toast, keeps the screen open and stores no session.
        assertEquals("Login Details Incorrect.Please Retry!", toastAfter(page.findViewById(R.id.btnLogin)));
        assertFalse(Utils.isLogged(app));
        assertFalse(screen.isFinishing());

        page.findViewById(R.id.lblForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userEmailid)).setText("nobody@example.com");
        // An unknown email gets a generic error toast. The dialog is dismissed on failure too,
        // just as forgotPasswordSendsTheResetLink shows for success.
        assertEquals("Oops..Something wrong happened.Please retry", toastAfter(dialog.findViewById(R.id.linkReset)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotPasswordSendsTheResetLink() throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        TestSupport.page(screen, FragmentLogin.class).findViewById(R.id.lblForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens synchronously on the click, before any request is made.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.userEmailid)).setText("asha@example.com");
        assertEquals("Please Check your email for a password reset link.", toastAfter(dialog.findViewById(R.id.linkReset)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signUpChecksEachFieldInOrderThenSignsIn() throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        View page = TestSupport.page(screen, FragmentSignup.class);
        View register = page.findViewById(R.id.cmdRegister);
        // Each click stops at the first failing field. Filling the fields one at a time therefore
        // walks the checks in order: first name, email present, email format, password present,
        // password of at least six characters, phone, then gender.
        assertEquals("First Name can not be empty.", toastAfter(register));
        type(page, R.id.txtFirstName, "Neha");
        assertEquals("Email can not be empty.", toastAfter(register));
        type(page, R.id.txtEmail, "neha.example.com");
        assertEquals("Not a Valid Email Address", toastAfter(register));
        // This email is already registered. It passes every local check, and the server refuses it
        // once gender is chosen.
        type(page, R.id.txtEmail, "asha@example.com");
        assertEquals("Password can not be empty.", toastAfter(register));
        type(page, R.id.txtPassword, "neha1");
        assertEquals("Password length can not be less than 6 Characters", toastAfter(register));
        type(page, R.id.txtPassword, "neha123");
        assertEquals("Phone Number can not be empty.", toastAfter(register));
        type(page, R.id.txtContactNumber, "9000000001");
        assertEquals("Enter Male or Female", toastAfter(register));
        page.findViewById(R.id.rdbFemale).performClick();
        // The server refuses an email that already has an account, and the screen says why.
        assertEquals("An account with this email already exists", toastAfter(register));
        assertFalse(Utils.isLogged(app));

        // Changing only the email lets the same filled form succeed on the next click.
        type(page, R.id.txtEmail, "neha@example.com");
        register.performClick();
        // Sign-up also signs in and fetches the wallet, which starts at zero for a new account.
        assertTrue(TestSupport.waitFor(() -> Utils.isLogged(app) && !pref("current_wallet").isEmpty(), 10000));
        assertTrue(screen.isFinishing());
        assertEquals("neha@example.com", pref("accountname"));
        assertFalse(pref("accesstoken").isEmpty());
        assertEquals("0", pref("current_wallet"));
    }

    @Test
    public void socialButtonsReachTheirStandInsAndLeaveTheScreenFree() throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        View page = TestSupport.page(screen, FragmentLogin.class);
        page.findViewById(R.id.layoutFacebookLogin).performClick();
        // After TestSupport.settle, no dialog was shown and no session stored, so this button
        // leaves the screen as it was.
        TestSupport.settle(200);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Utils.isLogged(app));

        // Without the accounts permission each Google button asks for it.
        for (View p : new View[]{page, TestSupport.page(screen, FragmentSignup.class)}) {
            p.findViewById(R.id.sign_in_button).performClick();
            // Without the permission, each Google button, on the login page and the sign-up page
            // alike, requests it instead of signing in.
            assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        }

        // Once the permission is granted at application level, the next click gets past the check
        // and the attempt ends in an alert dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        page.findViewById(R.id.sign_in_button).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Any progress dialog shown during the attempt must be dismissed so the screen stays
        // usable behind the alert.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) assertFalse("the wait dialog stays up", d.isShowing());
        }
        assertFalse(Utils.isLogged(app));
    }

    @Test
    public void signUpKeepsTheGuestCartWhenTheScreenIsGoneBeforeTheCart() throws Exception {
        guestAddsTulsiDrops();

        // The controller is kept so the activity can be driven through pause, stop and destroy by
        // hand.
        ActivityController<LoginSignup> controller = Robolectric.buildActivity(LoginSignup.class).setup();
        View page = TestSupport.page(controller.get(), FragmentSignup.class);
        type(page, R.id.txtFirstName, "Neha");
        type(page, R.id.txtEmail, "neha@example.com");
        type(page, R.id.txtPassword, "neha123");
        type(page, R.id.txtContactNumber, "9000000001");
        page.findViewById(R.id.rdbFemale).performClick();
        page.findViewById(R.id.cmdRegister).performClick();
        // The sign-up answer closes the screen; it is destroyed before the cart answer is handled.
        long end = System.currentTimeMillis() + 10000;
        // Runs main-looper tasks one at a time only until the sign-up answer finishes the screen.
        // This way the screen can be destroyed before the cart answer is handled, and the loop
        // gives up after ten seconds.
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        controller.pause().stop().destroy();
        // The guest's row is still there after the screen is gone, with the same product and
        // quantity.
        assertTrue(TestSupport.waitFor(() -> cartLines().size() == 1, 10000));
        assertEquals("[102 x1]", cartLines().toString());
    }

    @Test
    public void socialLoginRefusedByTheServerSaysSoAndFreesTheScreen() throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        // Shown by hand because executeSocialLogin is called directly, skipping the button that
        // would show it. The test then checks that the error path dismisses it.
        screen.showProgressDialog();
        // The provider gave no email: the server answers with an error and no token.
        screen.executeSocialLogin(LoginSignup.LoginType.SOCIAL_GOOGLE);
        assertTrue(TestSupport.waitFor(() -> "Could not Login! Please Retry.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The dialog is read through the screen's field, so the check is on the same instance that
        // was shown.
        assertFalse(screen.progressDialog.isShowing());
        assertFalse(Utils.isLogged(app));
    }
}
