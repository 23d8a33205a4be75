/*
 * Lists the products of one category or sub-category in a RecyclerView, toggled between a
 * two-column grid and a single-column list, and carries the shared toolbar menu with live product
 * search, a cart badge and order tracking. onCreate runs initView to read the launching intent's
 * extras, then sends one POST through the shared MySingleton request queue. The Volley response
 * listeners fill the products field and attach a fresh adapter. The search box posts the typed
 * text and turns the returned products into a suggestions cursor through getCursorByQuery and the
 * inner SearchableCursorAdapter. Every request shows or hides the same progressDialog field.
 */
package com.pririvel.healthtree.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.CategoryAdapter;
import com.pririvel.healthtree.adapters.CategoryHorizontalAdapter;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.model.Product;
import com.pririvel.healthtree.utils.EndlessRecyclerOnScrollListener;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any extra left out of the launching intent leaves the matching field null, because initView
 * overwrites the initial values below.
 */
public class CategoryListingActivity extends AppCompatActivity {

    private Toolbar toolbar;
    RecyclerView recyclerView;
    CategoryAdapter categoryAdapter;
    /**
     * Sent as product_type by getCategories and used in log lines.
     */
    String mCategory = "";
    String mTitle = "Category";
    /**
     * Sent as the id parameter by getSubCategories.
     */
    String mId = "";
    /**
     * Chooses the loading path in onCreate: "type", in any letter case, loads categories and any
     * other value loads sub-categories.
     */
    String mType = "";
    /**
     * 0 means the two-column grid and 1 means the single-column list; the FAB click handlers read
     * it to pick the other state.
     */
    int recyclerState = 0;
    Intent intent;
    /**
     * Shared by the load requests and order tracking; each callback dismisses whichever dialog was
     * stored here last.
     */
    ProgressDialog progressDialog;
    /**
     * Replaced as a whole by each load response; switchRecycler builds its adapters from this same
     * list.
     */
    ArrayList<Product> products;
    SearchView searchView;
    /**
     * Must stay in the same order as the names passed to getCursorByQuery, since row i takes its
     * product id from entry i.
     */
    public ArrayList<Product> mSearchProducts;
    /**
     * Only one of the two buttons is visible at a time, and each click toggles the layout, so the
     * visible button always switches to the other layout.
     */
    FloatingActionButton switchOrientation, switchOrientationsec;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_listing);

        // Must run before the branch below, because mType, mCategory and mId are read from the
        // intent there.
        initView();

        if (Utils.isNetworkAvailable(this.getApplicationContext())) {
            if (mType.equalsIgnoreCase("type")) {
                getCategories();
            } else {
                getSubCategories();
            }
        } else {
            Utils.showToast(getApplicationContext(), "Internet is not Connected.");
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu, so the login-dependent items and the search
     * view are rebuilt each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem register = menu.findItem(R.id.action_login);
        MenuItem logout = menu.findItem(R.id.action_logout);
        MenuItem myAccount = menu.findItem(R.id.action_myaccount);
        MenuItem myWallet = menu.findItem(R.id.action_mywallet);
        MenuItem myRefer = menu.findItem(R.id.action_referearn);

        // Register is shown only to logged-out users; logout, account, wallet and refer items are
        // shown only to logged-in users.
        if(Utils.isLogged(getApplicationContext())){
            register.setVisible(false);
            logout.setVisible(true);
            myAccount.setVisible(true);
            myWallet.setVisible(true);
            myRefer.setVisible(true);
        } else {
            register.setVisible(true);
            logout.setVisible(false);
            myAccount.setVisible(false);
            myWallet.setVisible(false);
            myRefer.setVisible(false);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setGravity(Gravity.RIGHT);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Enter Product Name");
        // Replaces the plain hint set on the line before, so the coloured HTML text is the one
        // shown.
        searchView.setQueryHint(Html.fromHtml("<font color = #ECEFF1>" + "Search Products" + "</font>"));
        // Both callbacks call search, so every keystroke posts a new request. Returning false from
        // submit leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return false;
            }
        });
        return true;
    }
    /**
     * Posts the query together with the device's local IP address. On a reply it rebuilds the
     * suggestions adapter, which shows one row for each product name returned.
     */
    private void search(final String key) {
        String URL_SEARCH = Config.getServerURL() + Config.URL_SEARCH;
        // Old results are dropped when the request is sent (a new list, so the adapter on screen
        // keeps the products its rows were built from), and cleared when the response arrives,
        // before the list is replaced.
        if(mSearchProducts!=null)
        {
            mSearchProducts = new ArrayList<>();
        }
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_SEARCH, new Response.Listener<String>() {
            @Override
            public void onResponse(String strresponse) {

                Log.d(strresponse.toString());
                try {
                    JSONObject response = new JSONObject(strresponse);
                    // When the reply has no products array, this throws before anything is
                    // cleared, so the previous suggestions adapter stays attached.
                    JSONArray jsonArray = response.getJSONArray("products");
                    if(mSearchProducts!=null)
                    {
                        mSearchProducts.clear();
                    }
                    Log.e("Shop-" + response.toString());
                    mSearchProducts = Product.parseSearch(jsonArray);
                    // Names are collected in the same order as mSearchProducts, so that row i of
                    // the cursor pairs a name with the right product id.
                    List<String> names = new ArrayList<String>();
                    for(int i=0;i<mSearchProducts.size();i++)
                    {
                        names.add(mSearchProducts.get(i).getName());
                    }
                    // Passes an empty constraint, so the initial cursor holds every returned
                    // product, for example three rows with _ID 0, 1 and 2.
                    searchView.setSuggestionsAdapter(new SearchableCursorAdapter(getApplicationContext(), getCursorByQuery(names, "",mSearchProducts), names,mSearchProducts));
                } catch (Exception e) {

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(error.getMessage() + "," + error.toString());
            }
        }) {
            // Volley calls this when it encodes the POST body, so key is the text captured when
            // search was called.
            @Override
            protected Map<String, String> getParams() {


                Map<String, String> params = new HashMap<String, String>();
                params.put("q", key);
                params.put("ip_addr", Utils.getLocalIpAddress());
                return params;
            }
        };

        MySingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }
    /**
     * Forces onPrepareOptionsMenu to run again, so menu items reflect a login or logout done in
     * another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }
    /**
     * Inflates the shared home menu and sets the cart badge from the local cart database.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        View cartActionView = menu.findItem(R.id.action_cart).getActionView();
        TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);
        // The cart database is opened here and closed after the click listener is attached, so it
        // stays open only while the count is read.
        CartItem cartItem = new CartItem(getApplicationContext());
        cartItem.open();

        notifCount.setText(String.valueOf(cartItem.getAllCartItems(getApplicationContext()).size()));
        // An empty cart hides the badge, so no "0" is shown.
        if (cartItem.getAllCartItems(getApplicationContext()).size() == 0) {
            notifCount.setVisibility(View.GONE);
        }

        RelativeLayout layoutCart = (RelativeLayout) cartActionView.findViewById(R.id.layoutCart);
        // The cart item uses a custom action view, so its click is handled on this layout.
        layoutCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CategoryListingActivity.this, ShoppingCartActivity.class);
                startActivity(intent);
            }
        });
        cartItem.close();
        return true;
    }

    /**
     * Analytics sessions are paired: one starts on each onStart and ends in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Blog, order tracking and cart return true directly. Every other id reaches the final else
     * and returns super's result after its own action. For example, the account item starts
     * MyAccount and then returns super.onOptionsItemSelected(item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_blog) {
            Intent intent = new Intent(this, BlogItemListActivity.class);
            startActivity(intent);
        } else {
            // Login and logout are checked on their own, so after either one control still flows
            // into the tracking and cart checks below.
            if(id == R.id.action_login){
                Intent intent = new Intent(this, LoginSignup.class);
                startActivity(intent);
            }

            if(id == R.id.action_logout){
                Utils.clearData(getApplicationContext());
                Utils.showToast(this,"Logout Successfully ");
            }

            if(id == R.id.action_trackorder){
                showOrderTrackingDialog();
            } else {
                if (id == R.id.action_myaccount) {
                    Intent intent = new Intent(this, MyAccount.class);
                    startActivity(intent);
                }

                if (id == R.id.action_contact_us) {
                    Intent intent = new Intent(this, ContactUsActivity.class);
                    startActivity(intent);
                }

                if (id == R.id.action_mywallet) {
                    Intent intent = new Intent(this, MyWallet.class);
                    startActivity(intent);
                }

                if (id == R.id.action_referearn) {
                    Intent intent = new Intent(this, ReferEarn.class);
                    startActivity(intent);
                }

                if(id == R.id.action_share_app){
                    final String strMessage = "Users Install ShopApp For More Offers";
                    shareText(strMessage);
                }

                // The market scheme needs an app that handles it. When none is installed,
                // startActivity throws, and the catch keeps the activity running.
                if(id == R.id.action_rate_app) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pririvel.healthtree")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (id == R.id.action_cart) {
                    Intent intent = new Intent(this, ShoppingCartActivity.class);
                    startActivity(intent);
                } else {
                    // Also handles ids not matched above, such as the toolbar's home/up button.
                    return super.onOptionsItemSelected(item);
                }
            }
        }

        return true;
    }


    /**
     * Opens the system chooser so the user picks the app that sends the plain-text message.
     */
    public void shareText(String strMessage){

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"shopapp.example");
        sharingIntent.putExtra(Intent.EXTRA_TEXT,strMessage);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Rebuilds the layout manager and adapter from the current products list. Any state other than
     * 0 or 1 changes no view, but it is still stored in recyclerState.
     */
    private void switchRecycler(int state) {
        // State 1 is a one-column list backed by CategoryHorizontalAdapter.
        if (state == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            CategoryHorizontalAdapter mAdapter = new CategoryHorizontalAdapter(this, products);
            recyclerView.setAdapter(mAdapter);
            switchOrientation.setVisibility(View.INVISIBLE);
            switchOrientationsec.setVisibility(View.VISIBLE);
        } else if (state == 0) {
            // State 0 is a two-column vertical grid backed by CategoryAdapter, the same layout the
            // load responses set up.
            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            CategoryAdapter mAdapter = new CategoryAdapter(this, products);
            recyclerView.setAdapter(mAdapter);
            switchOrientation.setVisibility(View.VISIBLE);
            switchOrientationsec.setVisibility(View.INVISIBLE);
        }

        recyclerState = state;
    }

    /**
     * Posts mCategory as product_type, sorts the returned products with in-stock items first, and
     * shows them in the grid. The progress dialog is dismissed on success, on a parse failure and
     * on a network error.
     */
    private void getCategories() {
        String URL_CATEGORIES = Config.getServerURL() + Config.URL_CATEGORIES;
        Log.e("Categories-url" + URL_CATEGORIES);
        // Shows a spinner using the custom progress layout, with the default dialog frame made
        // transparent.
        progressDialog = ProgressDialog.show(this,null,null);
        progressDialog.setContentView(R.layout.progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_CATEGORIES, new Response.Listener<String>() {
            @Override
            public void onResponse(String strresponse) {
                Log.d(strresponse.toString());
                try {
                    JSONObject response = new JSONObject(strresponse);
                    JSONArray jsonArray = response.getJSONArray("products");
                    products = Product.parseJSON(jsonArray);
                    // Sorts in place before the adapter is built, so the first screen already has
                    // out-of-stock products last.
                    compare(products);
                    Log.e("Products List Size for " + mCategory + "- " + products.size());
                    GridLayoutManager mLayoutManager = new GridLayoutManager(CategoryListingActivity.this, 2);
                    mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    // The grid is set up directly and does not go through switchRecycler, so
                    // recyclerState keeps its earlier value.
                    recyclerView.setLayoutManager(mLayoutManager);
                    CategoryAdapter mAdapter = new CategoryAdapter(CategoryListingActivity.this, products);
                    recyclerView.setAdapter(mAdapter);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(error.getMessage() + "," + error.toString());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {


                Map<String, String> params = new HashMap<String, String>();
                params.put("product_type", mCategory);
                return params;
            }
        };

        // Gives each attempt 30 seconds, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts mId and asks for page 1 with a page size of 10. The products are shown in the order
     * the server returns them, without the stock sort used in getCategories.
     */
    private void getSubCategories() {
        String URL_SUBCATEGORIES = Config.getServerURL() + Config.URL_SUBCATEGORIES;
        Log.e("SubCategories-url-" + URL_SUBCATEGORIES);
        // This call uses the standard indeterminate dialog titled "Loading...", not the custom
        // progress layout used by getCategories.
        progressDialog = ProgressDialog.show(this, "Loading...", "", true);
        Log.e("-" + mId);
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_SUBCATEGORIES,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String strresponse) {

                        Log.e(strresponse);
                        try {
                            JSONObject response = new JSONObject(strresponse);
                            products = Product.parseJSON(response.getJSONArray("products"));
                            Log.e("Products List Size for " + mCategory + "- " + products.size());
                            final GridLayoutManager mLayoutManager = new GridLayoutManager(CategoryListingActivity.this, 2);
                            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

                            recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {

                                @Override
                                public void onLoadMore(int current_page) {
                                }
                            });
                            recyclerView.setLayoutManager(mLayoutManager);
                            CategoryAdapter mAdapter = new CategoryAdapter(CategoryListingActivity.this, products);
                            recyclerView.setAdapter(mAdapter);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", mId);
                params.put("pagesize", "10");
                params.put("page_no", "1");
                return params;
            }
        };

        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Reads the intent extras, wires the two layout-switch buttons and sets up the toolbar as the
     * action bar with an up button.
     */
    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.cardList);
        intent = getIntent();
        mCategory = intent.getStringExtra("category");
        mTitle = intent.getStringExtra("Title");
        mType = intent.getStringExtra("type");
        mId = intent.getStringExtra("id");
        switchOrientation = (FloatingActionButton)findViewById(R.id.switchOrientation);
        switchOrientationsec = (FloatingActionButton)findViewById(R.id.switchOrientationsec);
        // Both buttons share the same toggle: state 0 goes to 1 and any other state goes to 0.
        switchOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerState == 0) {
                    switchRecycler(1);
                } else {
                    switchRecycler(0);
                }
            }
        });
        switchOrientationsec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerState == 0) {
                    switchRecycler(1);
                } else {
                    switchRecycler(0);
                }
            }
        });
        toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
        // The title is applied to the toolbar before it becomes the support action bar.
        if (toolbar != null) {
            toolbar.setTitle(mTitle);
            setSupportActionBar(toolbar);
        }
        // Relies on setSupportActionBar above having run; without it the support action bar may be
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Builds one row for each name, taking ids from the mSearchProducts field rather than from a
     * parameter. For example, names ["A","B"] give rows (0,"A",id0) and (1,"B",id1).
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint) {
        List<String> items = new ArrayList<String>();
        for (String item : fullItems) {
            items.add(item);
        }
        final String[] columns = new String[]{BaseColumns._ID, "text","prodid"};
        final Object[] rowValues = new Object[]{0, "default","0"};
        final MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < fullItems.size(); i++) {
            rowValues[0] = i;
            rowValues[1] = fullItems.get(i);
            rowValues[2] = mSearchProducts.get(i).getId();
            cursor.addRow(rowValues);
        }
        return cursor;
    }
    /**
     * Every entry of fullItems becomes a row, whatever the constraint is. Row i pairs
     * fullItems.get(i) with searchProducts.get(i), so both lists must be in the same order.
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint,ArrayList<Product> searchProducts) {
        List<String> items = new ArrayList<String>();
        for (String item : fullItems) {
            items.add(item);
            if (item.toLowerCase(Locale.US).startsWith(constraint.toLowerCase(Locale.US))) {
                items.add(item);
            }
        }

        final String[] columns = new String[]{BaseColumns._ID, "text","prodid"};
        // One array is reused for every row. MatrixCursor.addRow copies the values, so overwriting
        // rowValues afterwards does not change rows already added.
        final Object[] rowValues = new Object[]{0, "default","0"};
        final MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < fullItems.size(); i++) {
            rowValues[0] = i;
            rowValues[1] = fullItems.get(i);
            // When searchProducts has no entry at i, the exception is swallowed. The row then keeps
            // the id left in rowValues from the previous row, or "0" for the first row.
            try {
                rowValues[2] = searchProducts.get(i).getId();
            }catch (Exception e){e.printStackTrace();}
            cursor.addRow(rowValues);
        }
        return cursor;
    }
    /**
     * Shows search suggestions. Each row displays the product name and opens
     * ProductDetailsActivity with the product id stored in the row's tag.
     */
    class SearchableCursorAdapter extends CursorAdapter implements Filterable {
        List<String> mItems;
        ArrayList<Product> mProducts;
        /**
         * Index of the "text" column in the cursor built by getCursorByQuery; index 2 is "prodid".
         */
        private static final int COLUMN_DISPLAY_NAME = 1;
        public SearchableCursorAdapter(Context context, Cursor c, List<String> items) {
            super(context, c);
            this.mItems = items;
        }
        /**
         * Keeps the product list so that runQueryOnBackgroundThread can rebuild the cursor with
         * matching ids.
         */
        public SearchableCursorAdapter(Context context, Cursor c, List<String> items,ArrayList<Product> searchProducts) {
            super(context, c);
            this.mItems = items;
            this.mProducts = searchProducts;
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.listentry, parent, false);
            LinearLayout layoutSearch = (LinearLayout)view.findViewById(R.id.layoutSearch);
            TextView textView = (TextView) view.findViewById(R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            layoutSearch.setTag(cursor.getString(2));
            // The listener reads the id from the view's tag when it is clicked, so a recycled row
            // opens the product that bindView last set.
            layoutSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = view.getTag().toString();
                    Intent intent = new Intent(CategoryListingActivity.this, ProductDetailsActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                }
            });
            return view;
        }
        /**
         * Rewrites both the text and the tag, because a reused view still carries the previous
         * row's product id.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView) view.findViewById(R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            Log.e(cursor.getString(COLUMN_DISPLAY_NAME) + "-" + cursor.getString(2));
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.layoutSearch);
            layout.setTag(cursor.getString(2));

        }
        /**
         * When a suggestion is chosen, the product name, not the row id, is put into the search
         * box.
         */
        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(COLUMN_DISPLAY_NAME);
        }
        /**
         * A FilterQueryProvider, when set, takes priority. Otherwise the cursor is rebuilt from
         * the stored names and products, with a null constraint treated as empty.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            FilterQueryProvider filter = getFilterQueryProvider();
            if (filter != null) {
                return filter.runQuery(constraint);
            } else {
                return getCursorByQuery(mItems, constraint == null ? "" : constraint.toString(),mProducts);
            }
        }
    }

    /**
     * Shows a two-field dialog. Tracking posts the order digits and contact number, then either
     * opens OrderTrackActivity with the returned HTML or shows a toast for a known status.
     */
    private void showOrderTrackingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_track_order);
        TextView actionCancel = (TextView) dialog.findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView actionSet = (TextView) dialog.findViewById(R.id.actionSet);
        actionSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are looked up inside the click, so getParams later reads what was
                // typed even though the dialog is dismissed first.
                final EditText txtOrderNumber = (EditText) dialog.findViewById(R.id.txtOrderNumber);
                final EditText txtContactNumber = (EditText) dialog.findViewById(R.id.txtContactNumber);
                String URL_TRACK_ORDER = Config.getServerURL() + Config.URL_TRACK_ORDER;
                progressDialog = ProgressDialog.show(CategoryListingActivity.this,null,null);
                progressDialog.setContentView(R.layout.progress);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The input dialog closes as soon as the request starts, leaving only the progress
                // dialog on screen.
                dialog.dismiss();
                MySingleton.getInstance(getApplicationContext()).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_TRACK_ORDER, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d(response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Both status_code and success are read before branching, so a reply
                            // without status_code throws and ends in the catch with nothing shown.
                            String status_code = jsonObject.getString("status_code");
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                if (jsonObject.has("message")) {
                                    String html = jsonObject.getString("message");
                                    Intent intent = new Intent(CategoryListingActivity.this, OrderTrackActivity.class);
                                    intent.putExtra("html", html);
                                    startActivity(intent);
                                }
                            } else {
                                // Only codes "201" and "404" produce a message; any other failure
                                // code shows nothing.
                                if (status_code.equalsIgnoreCase("201")) {
                                    Utils.showToast(CategoryListingActivity.this, "Your order is under processing, tracking info will update soon");
                                }
                                if (status_code.equalsIgnoreCase("404")) {
                                    Utils.showToast(CategoryListingActivity.this, "Sorry! No match found in processed orders");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        error.printStackTrace();
                        Utils.showToast(CategoryListingActivity.this, "Could not Track order. Please Retry!!");
                    }
                }) {
                    // Volley calls this when it encodes the POST body, so the text is read from
                    // the two fields at that moment.
                    @Override
                    protected Map<String, String> getParams() {


                        Map<String, String> params = new HashMap<String, String>();
                        params.put("order_digits", txtOrderNumber.getText().toString());
                        params.put("contact", txtContactNumber.getText().toString());
                        return params;
                    }
                };

                // Same 30-second timeout and default retry settings as the list requests.
                int socketTimeout = 30000;// 30 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                stringRequest.setRetryPolicy(policy);

                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            }
        });
        dialog.show();
    }
    /**
     * Shows the sorting layout in an untitled dialog with a transparent background.
     */
    public void sortingProduct() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_sorting_order);
        dialog.show();
    }
    /**
     * Sorts the list in place so that in-stock products come before out-of-stock ones.
     * Collections.sort is stable, so each group keeps its original order. For example, [A out, B
     * in, C out, D in] becomes [B, D, A, C].
     */
    public void compare(ArrayList<Product> productArrayList) {
        Collections.sort(productArrayList, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                boolean lhsOutOfStock = lhs.ismOutOfStock();
                boolean rhsOutOfStock = rhs.ismOutOfStock();
                // Two products with the same stock flag compare equal, and the stable sort then
                // leaves them as they were.
                if (lhsOutOfStock != rhsOutOfStock) {
                    if (lhsOutOfStock) {
                        return 1;
                    } else if (!lhsOutOfStock) {
                        return -1;
                    }
                }

                // Reached when both products are in stock or both are out of stock.
                return 0;
            }
        });
    }
}
