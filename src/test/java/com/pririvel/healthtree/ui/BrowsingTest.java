/*
 * Covers browsing the shop in Robolectric against a fresh ShopServer per test: the home page with
 * banners, sections and its offline or failing-server fallbacks, the category drawer and section
 * listings, search suggestions and results, product details with add-to-cart, and the toolbar
 * menu. Helpers find views by position and text, follow screens by consuming the Intent each
 * activity starts, and read the local cart database and shared preferences directly. Asynchronous
 * answers arrive only while TestSupport.waitFor pumps the main looper, so checks poll through
 * await with a 10 s limit. sentBodies captures the request bodies the app sends through its Volley
 * queue.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.stubserver.ShopServer;
import com.pririvel.healthtree.utils.MySingleton;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing: the home page, drawer, section listings, search, product details, menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * The order in which the home page lists its four sections; section() finds each one by its
     * index here.
     */
    private static final List<String> SECTIONS = Arrays.asList("Bestsellers", "All Sales", "Featured", "Discounted");

    private ShopServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // HomeActivity keeps its cached page and banners in statics shared across tests, so both
        // are reset to keep one test's data out of the next.
        HomeActivity.offlineData = "";
        HomeActivity.mBanners = new ArrayList<>();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers ----

    private static void await(String what, java.util.function.BooleanSupplier cond) throws InterruptedException {
        // The assertion message names what was awaited, so a timeout says which step never
        // arrived.
        assertTrue(what, TestSupport.waitFor(cond, 10000));
    }

    /** Opens the home screen and waits for its four sections. */
    private HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Four headings mean the server's sections have been laid out, not only the fixed rows
        // above them.
        await("home page", () -> headings(home).size() == 4);
        return home;
    }

    private static List<String> headings(Activity home) {
        List<String> list = new ArrayList<>();
        ViewGroup page = (ViewGroup) home.findViewById(R.id.parentLinear);
        for (int i = 0; i < page.getChildCount(); i++) {
            // Rows without a heading view are the fixed rows above the sections and are left out.
            TextView heading = page.getChildAt(i).findViewById(R.id.heading);
            if (heading != null) {
                list.add(heading.getText().toString());
            }
        }
        return list;
    }

    private static View section(Activity home, String heading) {
        ViewGroup page = (ViewGroup) home.findViewById(R.id.parentLinear);
        // The sections are the last four children, in SECTIONS order. Example: with 7 children,
        // Featured (index 2) is child 7 - 4 + 2 = 5; a heading not in SECTIONS gives indexOf -1
        // and so picks the row just above the sections.
        return page.getChildAt(page.getChildCount() - 4 + SECTIONS.indexOf(heading));
    }

    /** The names on the product cards laid out in the list. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.lblName)).getText().toString());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Consumes the started intent, so two follows in a row see two different screens.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static SearchResultsActivity searchResults(String query) throws Exception {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        RecyclerView grid = (RecyclerView) results.findViewById(R.id.cardList);
        // Waits only for the first card; callers needing a full count wait again.
        await("search results", () -> grid.getChildCount() > 0);
        return results;
    }

    /** Searches for the product, taps its card and waits for its details from the server. */
    private ProductDetailsActivity product(String name) throws Exception {
        SearchResultsActivity results = searchResults(name);
        ((RecyclerView) results.findViewById(R.id.cardList)).getChildAt(0).performClick();
        ProductDetailsActivity details = follow(results, ProductDetailsActivity.class);
        // The similar-products list becoming visible is taken as the sign that the product's
        // details have loaded.
        await("details", () -> details.findViewById(R.id.similarProducts).getVisibility() == View.VISIBLE);
        return details;
    }

    private static void confirmAddToCart(ProductDetailsActivity details) {
        details.findViewById(R.id.layoutAddToCart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the add-to-cart confirmation and not one
        // left over from earlier.
        assertEquals("Add this product to your cart?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the add request is on its way when
        // this returns.
        ShadowLooper.idleMainLooper();
    }

    private List<CartItem> cart() {
        // Opened and closed on every read, so each call sees the lines as written so far.
        CartItem db = new CartItem(app);
        db.open();
        List<CartItem> lines = db.getAllCartItems(app);
        db.close();
        return lines;
    }

    private static Menu menu(Activity a) {
        // Idling first lets any pending menu rebuild run before the menu is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) a.findViewById(R.id.tool_bar)).getMenu();
    }

    // ---- home ----

    @Test
    public void homeShowsBannersAndTheFourSectionsWithOutOfStockLast() throws Exception {
        HomeActivity home = home();
        assertEquals(SECTIONS, headings(home));
        // The server's banner data yields 8 pager pages.
        assertEquals(8, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        // No newer version has been set on the server, so the update banner stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.layoutUpdate).getVisibility());
        RecyclerView bestsellers = section(home, "Bestsellers").findViewById(R.id.cardList);
        assertEquals(Arrays.asList("Ashwagandha Capsules", "Tulsi Drops", "Triphala Powder"),
                names(bestsellers).subList(0, 3));
        // Scrolling to position 5 lays out the later cards, and the out-of-stock product must be
        // the last one laid out.
        bestsellers.scrollToPosition(5);
        await("last bestseller", () -> names(bestsellers).contains("Amla Juice"));
        assertEquals("Amla Juice", names(bestsellers).get(bestsellers.getChildCount() - 1));
        assertEquals("Out of stock", ((TextView) bestsellers.getChildAt(bestsellers.getChildCount() - 1)
                .findViewById(R.id.lblDiscount)).getText().toString());
    }

    @Test
    public void homeShowsTheCachedPageOfflineWithItsToast() throws Exception {
        home();
        // The first home() call above cached the page; the screen opened offline must rebuild the
        // sections from that cache.
        TestSupport.networkDown();
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Internet is not Connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(SECTIONS, headings(offline));
        assertEquals("Tulsi Drops", names(section(offline, "Bestsellers").findViewById(R.id.cardList)).get(1));
    }

    @Test
    public void homeShowsTheCachedPageWithTheSlowInternetNoticeWhenTheServerFails() throws Exception {
        home();
        // Stopping the server after the page was cached makes the second screen's requests fail
        // instead of finding no network.
        server.stop();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await("slow notice", () -> again.findViewById(R.id.lblSlowInternet).getVisibility() == View.VISIBLE);
        assertEquals("You Have Slow Internet Connection.", ShadowToast.getTextOfLatestToast());
        await("cached sections", () -> headings(again).equals(SECTIONS));
        assertEquals("Giloy Tablets", names(section(again, "All Sales").findViewById(R.id.cardList)).get(1));
        ExpandableListView drawer = (ExpandableListView) again.findViewById(R.id.left_drawer);
        // The drawer's three categories also come from the cache.
        assertEquals(3, drawer.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void firstRunOverlayHidesOnTouch() throws Exception {
        HomeActivity home = home();
        View overlay = home.findViewById(R.id.top_splash_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // One ACTION_DOWN at (10, 10) is enough to hide the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // A second home screen opens with the overlay already hidden, so the dismissal is
        // remembered between screens.
        assertEquals(View.INVISIBLE, home().findViewById(R.id.top_splash_layout).getVisibility());
    }

    @Test
    public void updateBannerWhenTheServerHasANewerVersion() throws Exception {
        // The server now reports 1.1; both this and 2.0 below must count as newer and show the
        // banner.
        server.setLatestVersion("1.1");
        HomeActivity home = home();
        View update = home.findViewById(R.id.layoutUpdate);
        await("banner", () -> update.getVisibility() == View.VISIBLE);
        assertEquals("A new update is available", text(home, R.id.textUpdate));
        update.performClick();
        // The banner opens the store page for the app's package through a market: link.
        assertEquals("market://details?id=com.pririvel.healthtree",
                shadowOf(home).getNextStartedActivity().getDataString());

        // A newer major version opens the store too.
        server.setLatestVersion("2.0");
        HomeActivity major = home();
        await("major banner", () -> "A new update is available".equals(text(major, R.id.textUpdate)));
        major.findViewById(R.id.layoutUpdate).performClick();
        assertEquals("market://details?id=com.pririvel.healthtree",
                shadowOf(major).getNextStartedActivity().getDataString());
    }

    // ---- drawer and listings ----

    @Test
    public void drawerListsCategoriesAndASubCategoryOpensItsListing() throws Exception {
        HomeActivity home = home();
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT);
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.left_drawer);
        await("categories", () -> drawer.getChildCount() == 3);
        assertEquals("Herbal Supplements", ((TextView) drawer.getChildAt(0).findViewById(R.id.lblGroup)).getText().toString());
        assertEquals("Foods & Teas", ((TextView) drawer.getChildAt(2).findViewById(R.id.lblGroup)).getText().toString());
        // Tapping group 0 expands it: 3 groups plus its 3 sub-categories make the 6 rows awaited
        // next.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        await("sub-categories", () -> drawer.getChildCount() == 6);
        // Row 1 is the first child of group 0, laid out right under it.
        TextView immunity = drawer.getChildAt(1).findViewById(R.id.lblChild);
        assertEquals("Immunity", immunity.getText().toString());
        immunity.performClick();
        // peek leaves the intent in place so follow below can still consume it.
        Intent next = shadowOf(home).peekNextStartedActivity();
        assertEquals("11", next.getStringExtra("id"));
        assertEquals("subcategory", next.getStringExtra("type"));
        CategoryListingActivity listing = follow(home, CategoryListingActivity.class);
        RecyclerView grid = (RecyclerView) listing.findViewById(R.id.cardList);
        await("listing", () -> grid.getChildCount() == 4);
        assertEquals("Immunity", ((Toolbar) listing.findViewById(R.id.tool_bar)).getTitle());
        assertEquals(Arrays.asList("Tulsi Drops", "Giloy Tablets", "Amla Juice", "Chyawanprash"), names(grid));
    }

    @Test
    public void moreOpensTheSectionAsAGridAndTheButtonTogglesAList() throws Exception {
        HomeActivity home = home();
        // More on a section starts the listing with that section's category key.
        section(home, "Featured").findViewById(R.id.lblMore).performClick();
        assertEquals("featured", shadowOf(home).peekNextStartedActivity().getStringExtra("category"));
        CategoryListingActivity listing = follow(home, CategoryListingActivity.class);
        RecyclerView grid = (RecyclerView) listing.findViewById(R.id.cardList);
        await("featured", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals("Featured", ((Toolbar) listing.findViewById(R.id.tool_bar)).getTitle());
        // The adapter holds all 7 featured products even if fewer cards are laid out.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Ashwagandha Capsules", "Giloy Tablets"), names(grid).subList(0, 2));
        // The first button switches the grid to a list and shows the second button, which switches
        // back.
        listing.findViewById(R.id.switchOrientation).performClick();
        assertFalse(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, listing.findViewById(R.id.switchOrientationsec).getVisibility());
        listing.findViewById(R.id.switchOrientationsec).performClick();
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, listing.findViewById(R.id.switchOrientation).getVisibility());
    }

    // ---- search ----

    @Test
    public void typingOffersSuggestionsAndChoosingOneOpensThatProduct() throws Exception {
        HomeActivity home = home();
        // searchView exists only after the toolbar menu has been created, so it is awaited first.
        await("search box", () -> home.searchView != null);
        home.searchView.setQuery("tulsi", false);
        // "tulsi" must bring exactly two suggestions.
        await("suggestions", () -> home.searchView.getSuggestionsAdapter() != null
                && home.searchView.getSuggestionsAdapter().getCount() == 2);
        // The drop-down reuses rows: the row made for the first suggestion is bound to the second.
        View first = home.searchView.getSuggestionsAdapter().getView(0, null, home.searchView);
        // Passing the first row as convertView makes the adapter rebind it for the second
        // suggestion.
        View row = home.searchView.getSuggestionsAdapter().getView(1, first, home.searchView);
        assertTrue(((TextView) row.findViewById(R.id.name_entry)).getText().toString().contains("Tulsi Green Tea"));
        row.findViewById(R.id.layoutSearch).performClick();
        ProductDetailsActivity details = follow(home, ProductDetailsActivity.class);
        await("details", () -> "Tulsi Green Tea".equals(text(details, R.id.lblName)));
        assertEquals("Rs. 140", text(details, R.id.lblPrice));
    }

    @Test
    public void searchResultsListTheMatchingProducts() throws Exception {
        // "tea" matches three products, awaited as exactly three cards.
        SearchResultsActivity results = searchResults("tea");
        RecyclerView grid = (RecyclerView) results.findViewById(R.id.cardList);
        await("three teas", () -> grid.getChildCount() == 3);
        assertEquals(Arrays.asList("Tulsi Green Tea", "Chamomile Tea", "Ginger Lemon Tea"), names(grid));
    }

    // ---- product details and cart ----

    @Test
    public void productDetailsShowTheServerRecordAndSimilarProducts() throws Exception {
        ProductDetailsActivity details = product("Ashwagandha");
        assertEquals("Ashwagandha Capsules", text(details, R.id.lblName));
        assertEquals("Rs. 280", text(details, R.id.lblPrice));
        TextView mrp = (TextView) details.findViewById(R.id.lblMRP);
        assertEquals("Rs. 350", mrp.getText().toString());
        // The MRP is drawn struck through when the product sells below it.
        assertTrue((mrp.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // (350 - 280) / 350 = 20%, shown with two decimals as "20.00% off".
        assertEquals("20.00% off", text(details, R.id.lblDiscount));
        assertEquals("4.6 Rating", text(details, R.id.lblRating));
        assertEquals("60 Capsules", text(details, R.id.formDescription));
        assertTrue(text(details, R.id.lblDescription).startsWith("Root extract capsules for strength and calm."));
        assertEquals(View.VISIBLE, details.findViewById(R.id.imgonSale).getVisibility());
        RecyclerView similar = (RecyclerView) details.findViewById(R.id.similarProducts);
        // The similar-products list holds 9 products; the first laid out is the one checked.
        assertEquals(9, similar.getAdapter().getItemCount());
        assertEquals("Tulsi Drops", names(similar).get(0));

        ProductDetailsActivity out = product("Amla Juice");
        assertEquals("Out of stock", text(out, R.id.lblDiscount));
        // Out of stock replaces the discount text and hides the sale image.
        assertEquals(View.INVISIBLE, out.findViewById(R.id.imgonSale).getVisibility());
    }

    @Test
    public void addToCartConfirmedPutsALineInTheCartAndASecondAddRaisesItsQuantity() throws Exception {
        ProductDetailsActivity details = product("Tulsi Drops");
        confirmAddToCart(details);
        await("added", () -> cart().size() == 1);
        assertEquals("Item Added to Cart Succesfully!", ShadowToast.getTextOfLatestToast());
        // The cart id kept after the first add must stay the same after the second.
        String cartId = Utils.readStrPreference(app, "cartid");
        // The badge counts cart lines, here one.
        await("badge", () -> "1".equals(text(details, R.id.actionbar_notifcation_textview)));

        confirmAddToCart(details);
        // The second add raises the existing line to quantity 2 instead of adding a line.
        await("updated", () -> cart().get(0).getQty() == 2);
        assertEquals("Cart Updated Succesfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("Tulsi Drops", cart().get(0).getItemname());
        assertEquals(cartId, Utils.readStrPreference(app, "cartid"));
        // Still "1": one line, though its quantity is now 2.
        assertEquals("1", text(details, R.id.actionbar_notifcation_textview));
    }

    @Test
    public void addToCartIsRefusedOutOfStockAndOffline() throws Exception {
        ProductDetailsActivity out = product("Amla Juice");
        // Counting shown dialogs first proves the out-of-stock add opens none at all.
        int dialogs = ShadowDialog.getShownDialogs().size();
        out.findViewById(R.id.layoutAddToCart).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        ProductDetailsActivity details = product("Tulsi Drops");
        TestSupport.networkDown();
        // Offline the confirmed add is refused with a toast and no local line is written.
        confirmAddToCart(details);
        assertEquals("Internet is not Connected!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cart().size());
    }

    // ---- menu ----

    @Test
    public void cartBadgeCountsTheLinesAndOfflineShowsItsMenuItem() throws Exception {
        // A line of quantity 2 goes straight into the local database before the home screen opens.
        CartItem line = new CartItem(app);
        line.open();
        line.setItemid(102);
        line.setItemname("Tulsi Drops");
        line.setQty(2);
        line.setRate(160);
        line.insertItem("", app);
        line.close();
        HomeActivity home = home();
        // The badge counts lines, so one line of quantity 2 shows "1".
        assertEquals("1", text(home, R.id.actionbar_notifcation_textview));
        // The offline menu item stays hidden while the network is up.
        assertFalse(menu(home).findItem(R.id.action_offline).isVisible());
        home.findViewById(R.id.layoutCart).performClick();
        assertEquals(ShoppingCartActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        TestSupport.networkDown();
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no active network a new home screen shows the offline item.
        assertTrue(menu(offline).findItem(R.id.action_offline).isVisible());
    }

    @Test
    public void logoutFromTheMenuClearsTheSessionAndTheCartAndChangesTheMenu() throws Exception {
        TestSupport.signIn("ravi", "ravi123");
        ShoppingCartTest.addToCart("102");
        // The signed-in account's cart id, compared with the guest's below.
        String account = Utils.readStrPreference(app, "cartid");
        HomeActivity home = home();
        Menu menu = menu(home);
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        assertTrue(menu.findItem(R.id.action_mywallet).isVisible());
        assertFalse(menu.findItem(R.id.action_login).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals("Logout Successfully ", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isLogged(app));
        // Logout empties the access token as well as the signed-in flag.
        assertEquals("", Utils.readStrPreference(app, "accesstoken"));
        menu = menu(home);
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertFalse(menu.findItem(R.id.action_mywallet).isVisible());
        assertTrue(menu.findItem(R.id.action_login).isVisible());

        // The account's cart stays on the server; the next guest starts a cart of their own.
        assertEquals(0, cart().size());
        ShoppingCartTest.addToCart("101");
        assertEquals(1, cart().size());
        // The guest's add creates a new cart id, different from the account's.
        assertFalse(account.equals(Utils.readStrPreference(app, "cartid")));
    }

    /** The bodies of the requests the app sends from now on, as Volley builds them from the parameters. */
    static List<String> sentBodies() {
        // A concurrent list lets the listener add while the test iterates the same list.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Attached to the app-wide queue, the listener stays for the rest of the test and sees
        // only requests that have finished.
        MySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestFinishedListener(r -> {
            try {
                // Requests with no body are skipped; the bytes are decoded with the platform's
                // default charset.
                if (r.getBody() != null) bodies.add(new String(r.getBody()));
            } catch (AuthFailureError e) {
                throw new AssertionError(e);
            }
        });
        return bodies;
    }

    @Test
    public void addingAProductAgainFlagsOnlyAGuestsUpdateAsAGuests() throws Exception {
        List<String> sent = sentBodies();
        ProductDetailsActivity details = product("Tulsi Drops");
        confirmAddToCart(details);
        await("added", () -> cart().size() == 1);
        confirmAddToCart(details);
        // update=1 marks an update request; so far only the guest's second add, hence exactly one.
        await("guest update", () -> sent.stream().filter(b -> b.contains("update=1")).count() == 1);
        String update = sent.stream().filter(b -> b.contains("update=1")).findFirst().get();
        // A guest's update carries guest=true and its cart id as the token.
        assertTrue(update, update.contains("guest=true") && update.contains("token=" + Utils.readStrPreference(app, "cartid")));

        LoginSignup login = TestSupport.signIn("ravi", "ravi123");
        // Waiting for the login screen to finish makes sure the account's cart is in place before
        // the next add.
        await("account cart", login::isFinishing);
        confirmAddToCart(details);
        await("account update", () -> sent.stream().filter(b -> b.contains("update=1")).count() == 2);
        // Two updates have gone out, but only one body carries guest=, so the signed-in update
        // leaves the flag out.
        assertEquals(1, sent.stream().filter(b -> b.contains("guest=")).count());
    }

    @Test
    public void productDetailsSuggestionsShowTheNameOnceAndKeepTheirProductsWhileTyping() throws Exception {
        ProductDetailsActivity details = product("Ashwagandha");
        await("menu search", () -> details.searchView.getSuggestionsAdapter() != null);
        details.searchView.setQuery("tulsi", false);
        await("suggestions", () -> details.searchView.getSuggestionsAdapter().getCount() == 2);
        CursorAdapter adapter = (CursorAdapter) details.searchView.getSuggestionsAdapter();
        // Row 0 is made first and then reused for suggestion 1, as the drop-down would reuse it.
        View row = adapter.getView(1, adapter.getView(0, null, details.searchView), details.searchView);
        assertEquals("Tulsi Green Tea", ((TextView) row.findViewById(R.id.name_entry)).getText().toString());
        // One more letter: the shown suggestions are filtered again before the new answer arrives.
        details.searchView.setQuery("tulsi g", false);
        // Runs the adapter's filter for the new text by hand and swaps the cursor in, as the
        // drop-down does before the server answers.
        adapter.changeCursor(adapter.runQueryOnBackgroundThread("tulsi g"));
        adapter.getView(1, row, details.searchView).findViewById(R.id.layoutSearch).performClick();
        // After the re-filter, row 1 must still open product 113.
        assertEquals("113", shadowOf(details).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void anotherKeystrokeKeepsTheShownSuggestionsProductsAndRowsShowTheNameOnce() throws Exception {
        HomeActivity home = home();
        await("search box", () -> home.searchView != null);
        home.searchView.setQuery("tulsi", false);
        await("suggestions", () -> home.searchView.getSuggestionsAdapter() != null
                && home.searchView.getSuggestionsAdapter().getCount() == 2);
        CursorAdapter shown = home.searchView.getSuggestionsAdapter();
        Cursor rows = shown.runQueryOnBackgroundThread("tulsi");
        rows.moveToFirst();
        // Column 2 of the first row is compared before and after the extra keystroke.
        String id = rows.getString(2);
        // The drop-down filters the rows on screen again with the new text before the new answer.
        home.searchView.setQuery("tulsi ", false);
        // The trailing space changes the query text but must not change the first row's id.
        rows = shown.runQueryOnBackgroundThread("tulsi ");
        rows.moveToFirst();
        assertEquals(id, rows.getString(2));

        Intent featured = new Intent(app, CategoryListingActivity.class).putExtra("category", "featured").putExtra("type", "type");
        CategoryListingActivity listing = Robolectric.buildActivity(CategoryListingActivity.class, featured).setup().get();
        await("listing search box", () -> listing.searchView != null);
        listing.searchView.setQuery("tulsi", false);
        await("listing suggestions", () -> listing.searchView.getSuggestionsAdapter() != null
                && listing.searchView.getSuggestionsAdapter().getCount() == 2);
        // A fresh row, made without convertView, must show the name exactly as given.
        View row = listing.searchView.getSuggestionsAdapter().getView(1, null, listing.searchView);
        assertEquals("Tulsi Green Tea", ((TextView) row.findViewById(R.id.name_entry)).getText().toString());
    }

    @Test
    public void homeOpensBeforeTheVersionCheckIsAnsweredAndTheBannerFollows() throws Exception {
        server.setLatestVersion("2.0");
        // The check's task is held until the test lets it go (or 20 s have passed).
        ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor();
        List<FutureTask<Void>> held = new ArrayList<>();
        // Every AsyncTask started from here is wrapped in a FutureTask, recorded in held and
        // scheduled to run only after 20 s.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            FutureTask<Void> check = new FutureTask<>(task, null);
            held.add(check);
            runner.schedule(check, 20, TimeUnit.SECONDS);
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first held task must still be pending when setup() returns, so the screen did not
        // wait for it.
        assertFalse("the screen waited for the check", held.get(0).isDone());
        // Runs the held task now; a FutureTask runs only once, so the run scheduled for later does
        // nothing.
        runner.execute(held.get(0));
        View update = home.findViewById(R.id.layoutUpdate);
        await("banner after the answer", () -> update.getVisibility() == View.VISIBLE);
        // shutdownNow drops the pending scheduled run so the thread does not outlive the test.
        runner.shutdownNow();
    }
}
