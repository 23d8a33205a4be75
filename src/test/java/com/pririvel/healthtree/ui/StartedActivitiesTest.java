/*
 * Checks that each screen starts without closing itself when given the intent and extras its
 * callers build. Each test gets a fresh ShopServer. start runs the activity through Robolectric's
 * full start-up, lets pending work run for 300 ms, then fails if the activity has no decor view or
 * is finishing. The screens started after the sign-in call run signed in. The static
 * BlogItemListFragment.blogItems list is given one item before the blog detail screen starts.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.pririvel.healthtree.TestSupport;
import com.pririvel.healthtree.model.BlogItem;
import com.pririvel.healthtree.stubserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Every activity of the manifest starts from the intent its callers build. */
@RunWith(RobolectricTestRunner.class)
public class StartedActivitiesTest {

    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets work posted during start-up, such as server replies, run before the checks.
        TestSupport.settle(300);
        assertNotNull(activity.getWindow().getDecorView());
        // The message names the screen that closed itself during start-up.
        assertFalse(cls.getSimpleName() + " finished at start", activity.isFinishing());
    }

    @Test
    public void homeStartsWithTheNetworkDown() throws Exception {
        // Home must still start when the network is unreachable.
        TestSupport.networkDown();
        start(intent(HomeActivity.class));
    }

    @Test
    public void everyOtherScreenStarts() throws Exception {
        // Search results are started as a system search starts them: ACTION_SEARCH with the query
        // under SearchManager.QUERY.
        Intent search = intent(SearchResultsActivity.class).setAction(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "honey");
        start(search);
        start(intent(CategoryListingActivity.class).putExtra("category", "bestseller")
                .putExtra("Title", "Bestsellers").putExtra("type", "type"));
        start(intent(ProductDetailsActivity.class).putExtra("id", "101").putExtra("name", "Tulsi Drops")
                .putExtra("mrp", "300").putExtra("sellingprice", "260").putExtra("rating_total", "4")
                .putExtra("description", "<p>Drops</p>").putExtra("image", "").putExtra("thumbnail", "")
                .putExtra("url", "").putExtra("sub_category", "Immunity")
                .putExtra("is_on_sale", true).putExtra("is_out_of_stock", false));
        start(intent(ContactUsActivity.class));
        start(intent(LoginSignup.class));
        start(intent(ShoppingCartActivity.class));
        start(intent(LoginGuest.class).putExtra("passCouponValue", "").putExtra("sendInfo", ""));
        start(intent(ShipAddress.class).putExtra("guest", "1"));
        start(intent(ReviewOrder.class));
        start(intent(PaymentActivity.class).putExtra("finalTotal", "300.0"));
        start(intent(PlacedOrder.class).putExtra("PHONE", "9876543210"));
        // Every screen started below runs with this user signed in.
        TestSupport.signIn("asha", "asha123");
        start(intent(MyAccount.class));
        start(intent(MyWallet.class));
        start(intent(ReferEarn.class));
        start(intent(OrderHistoryActivity.class));
        start(intent(OrderDetailActivity.class).putExtra("orderid", "1001").putExtra("orderno", "HT1001")
                .putExtra("orderaddress", "12 MG Road").putExtra("ordertotal", "530")
                .putExtra("orderdate", "2026-11-02").putExtra("orderstatus", "Shipped")
                .putExtra("paymentmethod", "COD"));
        start(intent(OrderTrackActivity.class).putExtra("html", "<p>Shipped</p>"));
        start(intent(BlogItemListActivity.class));
        // The static list is replaced, so item_id 0 of the detail screen refers to the single item
        // added here.
        BlogItemListFragment.blogItems = new ArrayList<>();
        BlogItemListFragment.blogItems.add(new BlogItem("Title", "Summary", "2026-12-01", "Author"));
        start(intent(BlogItemDetailActivity.class).putExtra("item_id", "0"));
        start(intent(ToolActivity.class));
        start(intent(BmitoolActivity.class));
        start(intent(TermsConditions.class));
    }
}
