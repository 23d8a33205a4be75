/*
 * Drives the shop's information screens under Robolectric against a local shop server that is
 * started afresh for each test. The screens covered are order tracking from Home and from contact
 * us, the blog list and entry on phone and large layouts, the contact-us actions, the home menu's
 * terms, share and rate items, the tracking page itself, and the contact-us product suggestions.
 * Most tests build a screen, trigger a menu item or click, and then use the helpers to wait for
 * the next started activity, toast or adapter. Server answers arrive asynchronously, so checks
 * that depend on them poll through TestSupport.waitFor with a timeout instead of asserting at
 * once.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.model.BlogItem;
import com.pririvel.healthtree.model.Product;
import com.pririvel.healthtree.stubserver.ShopServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order tracking, the blog, contact us and the home menu's terms, share and rate items. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Started in setUp and stopped in tearDown. Some tests stop it early to make requests fail, so
     * tearDown can meet a server that is already stopped.
     */
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        // These are static fields on the screens and outlive a single test in the same JVM. They
        // are reset before any screen is built so that a feed or offline data left by an earlier
        // test cannot leak into this one.
        HomeActivity.offlineData = "";
        BlogItemListFragment.blogItems = new ArrayList<BlogItem>();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the screen to start another one and returns that intent. */
    private static Intent started(Activity from) throws InterruptedException {
        // Polls for up to ten seconds because the start usually follows a network answer. Peek
        // leaves the intent queued and the get then removes it, so the next call to started sees
        // only a later start.
        assertTrue("nothing started", TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Selects a menu item by id and returns the activity it starts, failing through started if
     * nothing starts within the wait.
     */
    private static Intent menu(Activity screen, int id) throws InterruptedException {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        return started(screen);
    }

    /** Fills the menu's track-order dialog and sends it. */
    private static void track(Activity screen, String order, String phone) {
        // The dialog opens synchronously on the menu selection, so the latest dialog is the
        // track-order one. The request it sends is answered later, so callers wait for the
        // resulting intent or toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_trackorder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtOrderNumber)).setText(order);
        ((EditText) dialog.findViewById(R.id.txtContactNumber)).setText(phone);
        dialog.findViewById(R.id.actionSet).performClick();
    }

    /** Follows a track answer from Home into OrderTrackActivity and returns the HTML its WebView got. */
    private static String trackingPage(HomeActivity home, String order, String phone) throws InterruptedException {
        // The tracking screen is built from the exact intent Home sent, so the returned HTML is
        // whatever Home passed along from the server's answer.
        track(home, order, phone);
        Intent intent = started(home);
        // Fails early if the answer led to another screen; if nothing was started at all, started
        // has already failed.
        assertEquals(OrderTrackActivity.class.getName(), intent.getComponent().getClassName());
        OrderTrackActivity page = Robolectric.buildActivity(OrderTrackActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webViewTrack)).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The result of waitFor is ignored so that a timeout fails on the equality check, whose
     * message shows both the expected and the actual toast text.
     */
    private static void awaitToast(String expected) throws InterruptedException {
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shippedOrderOpensTrackingPage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String html = trackingPage(home, "HT1001", "9876543210");
        // Passing the page as the message prints the HTML received when either part is missing.
        assertTrue(html, html.contains("Status: Shipped") && html.contains("Courier: BlueDart, AWB BD20241104"));
    }

    @Test
    public void unshippedOrUnknownOrdersGetTheirMessages() throws Exception {
        // Home shows the server's message on the tracking page for every answer.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home puts the server's plain message on the tracking page. For an unknown order this
        // matches the contact-us toast word for word, while the processing message is worded
        // differently on the two screens.
        assertEquals("Order HT1002 is processing; tracking info will update soon",
                trackingPage(home, "HT1002", "9876543210"));
        assertEquals("Sorry! No match found in processed orders", trackingPage(home, "HT9999", "9876543210"));
        // Category listing, contact us and product details show toasts for those codes instead.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // Each track call opens a new dialog. awaitToast polls until the latest toast matches, so
        // the earlier processing toast cannot satisfy the unknown-order check.
        track(contact, "HT1002", "9876543210");
        awaitToast("Your order is under processing, tracking info will update soon");
        track(contact, "HT9999", "9876543210");
        awaitToast("Sorry! No match found in processed orders");
        // Once the server is stopped, the next request fails, and Home reports this with a toast
        // instead of starting a tracking page.
        server.stop();
        track(home, "HT1001", "9876543210");
        awaitToast("Could not Track order. Please Retry!!");
    }

    @Test
    public void blogListsTheFeedAndOpensAnEntry() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = menu(home, R.id.action_blog);
        BlogItemListActivity blog = Robolectric.buildActivity(BlogItemListActivity.class, intent).setup().get();
        // awaitBlogList also asserts the three titles and their order before any click.
        ListView list = awaitBlogList(blog);
        // Position 1 is the second title. The detail intent carries item_id "1", the same index,
        // and the entry shows that title.
        list.performItemClick(null, 1, 1);

        Intent detail = started(blog);
        assertEquals(BlogItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("item_id"));
        Activity entry = Robolectric.buildActivity(BlogItemDetailActivity.class, detail).setup().get();
        assertEquals("Reading a label: capsules or powder?", text(entry, R.id.lblHeading));
        assertEquals("The Shop Team", text(entry, R.id.lblAuthor));
        assertEquals("12 Aug, 2024", text(entry, R.id.lblTime).trim());
        assertTrue(text(entry, R.id.blogitem_detail).startsWith("What the numbers on a supplement label mean"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w820dp-h1000dp")
    public void blogShowsTheEntryBesideTheListOnALargeScreen() throws Exception {
        BlogItemListActivity blog = Robolectric.buildActivity(BlogItemListActivity.class).setup().get();
        awaitBlogList(blog).performItemClick(null, 2, 2);
        // Fragment transactions commit asynchronously, so the container is polled before the
        // fragment is read.
        TestSupport.waitFor(() -> blog.getSupportFragmentManager().findFragmentById(R.id.blogitem_detail_container) != null, 5000);

        Fragment detail = blog.getSupportFragmentManager().findFragmentById(R.id.blogitem_detail_container);
        assertEquals("A calm evening routine",
                ((TextView) detail.getView().findViewById(R.id.lblHeading)).getText().toString());
        // Null here shows the large layout started no detail activity.
        assertNull(shadowOf(blog).getNextStartedActivity());
    }

    @Test
    public void blogSaysSoWhenTheFeedFails() throws Exception {
        // Stopped before the screen is built, so the first feed request already fails.
        server.stop();
        BlogItemListActivity blog = Robolectric.buildActivity(BlogItemListActivity.class).setup().get();
        TextView empty = (TextView) blog.findViewById(android.R.id.empty);
        // Waits on the prefix so that any text the empty view holds before the answer is not taken
        // as the result. The full message is then compared.
        TestSupport.waitFor(() -> empty.getText().toString().startsWith("Could not"), 10000);
        assertEquals("Could not load the blog. Please retry.", empty.getText().toString());
    }

    private static ListView awaitBlogList(BlogItemListActivity blog) throws InterruptedException {
        BlogItemListFragment fragment = (BlogItemListFragment) blog.getSupportFragmentManager().findFragmentById(R.id.blogitem_list);
        ListView list = fragment.getListView();
        // Waits until the adapter exists and holds exactly three entries. Titles come from each
        // item's toString, so the order checked is the order the adapter serves.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = list.getAdapter().getItem(i).toString();
        }
        assertArrayEquals(new String[] {"Five herbs for the monsoon", "Reading a label: capsules or powder?",
                "A calm evening routine"}, titles);
        return list;
    }

    @Test
    public void contactUsStartsCallEmailAndWhatsApp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = menu(home, R.id.action_contact_us);
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();

        contact.findViewById(R.id.cardViewCall).performClick();
        Intent call = started(contact);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:18005550100"), call.getData());

        contact.findViewById(R.id.cardViewEmail).performClick();
        // Email and the chat app both go through a chooser, so chosen unwraps the offered intent.
        // Dial starts directly.
        Intent email = chosen(started(contact));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"contact@store.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        contact.findViewById(R.id.cardViewWhatsApp).performClick();
        Intent whatsApp = chosen(started(contact));
        // SENDTO with an smsto URI and a fixed package aims the chooser at one messaging app
        // instead of any handler.
        assertEquals(Intent.ACTION_SENDTO, whatsApp.getAction());
        assertEquals(Uri.parse("smsto:+15555550100"), whatsApp.getData());
        assertEquals("com.whatsapp", whatsApp.getPackage());
    }

    /** The intent a chooser offers. */
    private static Intent chosen(Intent chooser) {
        // Fails unless the started intent is a chooser, and returns the intent it wraps under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void homeMenuOpensTermsAndSharesAndRatesTheApp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent terms = menu(home, R.id.action_terms);
        // The terms intent is replayed into TermsConditions to check the toolbar title that screen
        // sets.
        Activity page = Robolectric.buildActivity(TermsConditions.class, terms).setup().get();
        assertEquals("Terms & Conditions", ((Toolbar) page.findViewById(R.id.tool_bar)).getTitle().toString());

        // Each menu call consumes one started intent, so share and rate are read in the order they
        // were triggered.
        Intent share = chosen(menu(home, R.id.action_share_app));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.pririvel.healthtree&hl=en"));

        Intent rate = menu(home, R.id.action_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.pririvel.healthtree"), rate.getData());
    }

    @Test
    public void trackingPageShowsItsHtmlAsWrittenAndUpLeavesIt() throws Exception {
        // A "#" or "%" in the HTML is text, not URL encoding.
        String html = "<p>Order # HT1001: 100% packed</p>";
        // The page is built straight from an html extra, so it is checked without the server or
        // Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTrackActivity.class).putExtra("html", html);
        OrderTrackActivity page = Robolectric.buildActivity(OrderTrackActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) page.findViewById(R.id.webViewTrack)).getLastLoadDataWithBaseURL();
        assertNotNull("the HTML went in as URL-encoded data", loaded);
        assertEquals(html, loaded.data);
        // The MIME type must be text/html for the WebView to render markup instead of showing it
        // as text.
        assertEquals("text/html", loaded.mimeType);
        // Up goes back to the screen that asked for the tracking, not to another one.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Finishing without starting an activity means Up closes this screen instead of opening a
        // parent.
        assertTrue(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void contactUsSuggestionsKeepTheNamesThatStartWithTheTypedText() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        List<String> names = Arrays.asList("Tulsi Drops", "Amla Juice", "Tulsi Green Tea");
        // parseSearch reads id and name from each element. The lenient org.json parser accepts the
        // unquoted keys and single-quoted values.
        ArrayList<Product> products = Product.parseSearch(new JSONArray(
                "[{id:'102',name:'Tulsi Drops'},{id:'108',name:'Amla Juice'},{id:'104',name:'Tulsi Green Tea'}]"));
        // SearchableCursorAdapter is an inner class, so it is created through the screen instance.
        // Its starting cursor comes from an empty query.
        ContactUsActivity.SearchableCursorAdapter adapter = contact.new SearchableCursorAdapter(
                contact, contact.getCursorByQuery(names, "", products), names, products);
        // Filtering by prefix, "tul" matches both names beginning with Tulsi regardless of case
        // and drops Amla Juice, keeping list order.
        Cursor rows = adapter.runQueryOnBackgroundThread("tul");
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        // Column 1 holds the name and column 2 the product id, so the last row is the third
        // product, with id 104.
        assertEquals("Tulsi Green Tea", rows.getString(1));
        assertEquals("104", rows.getString(2));
    }
}
