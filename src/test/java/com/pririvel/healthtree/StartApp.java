/*
 * Runs the app once by hand. It starts a fresh ShopServer, opens the home activity against it,
 * waits for the server's sections and dismisses the first-run overlay if it is up. It then pumps
 * the looper so images can arrive, prints the toolbar title and each section's laid-out product
 * names, and draws the window into a PNG. The server is stopped however the run ends.
 */
package com.pririvel.healthtree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (not part of the normal test run; its name matches no test pattern):
 * {@code mvn -B test -Dtest=StartApp}. Starts the shop server stand-in on a free port, opens the
 * home screen in Robolectric, prints what it shows and saves a screenshot as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer server = TestSupport.startServer();
        try {
            System.out.println("Shop server stand-in at " + server.getBaseUrl());
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its views exist and its first requests are queued on return.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ViewGroup page = (ViewGroup) home.findViewById(R.id.parentLinear);
            // waitFor pumps the main looper so the server's answers get delivered, and gives up
            // after 15 s.
            if (!TestSupport.waitFor(() -> page.getChildCount() > 3, 15000)) { // the sections come below 3 fixed rows
                throw new AssertionError("the home page did not load");
            }
            View overlay = home.findViewById(R.id.top_splash_layout);
            if (overlay.getVisibility() == View.VISIBLE) {
                System.out.println("First-run hint shown; tapping it away");
                // A single ACTION_DOWN at (100, 100) is sent, the same kind of touch that
                // BrowsingTest checks hides the overlay.
                overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 100, 100, 0));
            }
            // 20 rounds of a 50 ms sleep plus 100 ms of looper time: about 1 s of real time and 2
            // s of looper time in all.
            for (int i = 0; i < 20; i++) { // the banner and product images arrive, shown after a short delay
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            System.out.println("Title: " + ((Toolbar) home.findViewById(R.id.tool_bar)).getTitle());
            // Rows without a heading view, the fixed rows above the sections, are skipped.
            for (int i = 0; i < page.getChildCount(); i++) {
                TextView heading = page.getChildAt(i).findViewById(R.id.heading);
                if (heading == null) {
                    continue;
                }
                RecyclerView list = page.getChildAt(i).findViewById(R.id.cardList);
                StringBuilder names = new StringBuilder();
                // Only cards the RecyclerView has laid out are child views, so this lists what
                // fits on screen.
                for (int j = 0; j < list.getChildCount(); j++) {
                    names.append(j == 0 ? "" : ", ").append(((TextView) list.getChildAt(j).findViewById(R.id.lblName)).getText());
                }
                // Example: an adapter of 6 items with 3 laid out prints "(+3 more to scroll)";
                // when every item fits, nothing is appended.
                int more = list.getAdapter().getItemCount() - list.getChildCount();
                names.append(more > 0 ? " (+" + more + " more to scroll)" : "");
                System.out.println(heading.getText() + ": " + names);
            }
            View decor = home.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size, set by the screen qualifiers in
            // @Config; native graphics mode makes draw produce real pixels.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            // Relative to the working directory; FileOutputStream throws if the target folder does
            // not exist there.
            File file = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            // Stopping in finally frees the port even when loading times out or an assertion
            // fails.
            server.stop();
        }
    }
}
