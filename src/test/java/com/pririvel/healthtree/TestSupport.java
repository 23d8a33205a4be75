package com.pririvel.healthtree;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.pririvel.healthtree.fragment.FragmentLogin;
import com.pririvel.healthtree.ui.LoginSignup;
import com.pririvel.healthtree.utils.Utils;

import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.stubserver.ShopServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the shop server stand-in, the network switch and waiting for answers. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts a fresh shop server on a free port and points Config at it. */
    public static ShopServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl carries the port that was
        // chosen.
        ShopServer server = ShopServer.start(0);
        // Every start replaces the setting, so each test talks only to its own fresh server.
        System.setProperty(Config.SERVER_URL_SETTING, server.getBaseUrl());
        return server;
    }

    /** Signs in through the login screen, as a user would; returns that screen. */
    public static LoginSignup signIn(String user, String password) throws Exception {
        LoginSignup screen = Robolectric.buildActivity(LoginSignup.class).setup().get();
        // The login page is one of the tab fragments attached during setup.
        View page = page(screen, FragmentLogin.class);
        ((EditText) page.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) page.findViewById(R.id.txtPassword)).setText(password);
        page.findViewById(R.id.btnLogin).performClick();
        Context app = RuntimeEnvironment.getApplication();
        // The answer arrives through Volley on the main looper, so waitFor has to idle it. The
        // wait is capped at 10 s.
        if (!waitFor(() -> Utils.isLogged(app), 10000)) {
            throw new AssertionError("sign-in failed for " + user);
        }
        return screen;
    }

    /** The view of the tab page that shows the given fragment class. */
    public static View page(FragmentActivity screen, Class<? extends Fragment> cls) {
        // The first fragment of that class wins. With no such fragment the test fails instead of
        // returning null.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** Makes the device report no active network. */
    @SuppressWarnings("deprecation")
    public static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive through it). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time. The 20 ms pause gives background HTTP threads time to
        // deliver before the next idle.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so an answer that lands during the final
        // pause still counts.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Lets pending answers arrive for a while. */
    public static void settle(long ms) throws InterruptedException {
        // The condition never holds, so this always waits the full time.
        waitFor(() -> false, ms);
    }
}
