/*
 * Shows one product's details, first filled from the launching intent's extras and then refreshed
 * by a server request that also returns similar products for a horizontal list. The add-to-cart
 * button opens a confirmation dialog; on OK, addToCart posts either a quantity update, when the
 * local cart database already holds the product, or a new-item request, and it writes to the local
 * cart only after the server answers with status 200. The options menu holds a search view whose
 * text is posted to a search endpoint; the results become name and id rows in a cursor behind a
 * suggestion adapter, and a tapped suggestion reopens this activity with that id. The menu also
 * shows the local cart count and the items for the current login state, and it offers order
 * tracking through a dialog that posts an order number and a contact number. All requests go
 * through the shared Volley queue, and their callbacks update the views directly.
 */
package com.pririvel.healthtree.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.HomeScreenListAdapter;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.model.Product;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the activity itself can be the add-to-cart button's listener;
 * onClick acts only on that view's id.
 */
public class ProductDetailsActivity extends AppCompatActivity implements View.OnClickListener{

    NetworkImageView imgProduct;
    TextView lblProduct;
    TextView lblPrice;
    TextView lblMRP;
    TextView lblDiscount;
    TextView lblRating;
    TextView lblDescription;
    TextView formDescription;
    TextView imgonSale;
    ImageView imgShare;
    TextView layoutAddToCart;
    RecyclerView recyclerView;

    /**
     * The product on screen. initView builds it from intent extras, and the detail response
     * replaces it with the first parsed product; the cart requests read its id, name, prices and
     * description at the time they run.
     */
    Product mProduct;
    Intent intent;
    ArrayList<Product> mProductsList;
    /**
     * Held in a field so both the success and the error callback of the order-tracking request can
     * dismiss it.
     */
    ProgressDialog progressDialog;
    ImageLoader mImageLoader;
    ArrayList<Product> mSimilarProducts;

    /**
     * Saved in onCreateOptionsMenu so addToCart can reach the cart badge view; it stays null until
     * the menu has been created.
     */
    private Menu mOptionsMenu;
    SearchView searchView;
    Toolbar toolbar;
    /**
     * The latest search results, in the same order as the suggestion names, so name i and product
     * i describe the same item.
     */
    public ArrayList<Product> mSearchProducts;
    int value;

    /**
     * The layout must be set before initView, because initView looks up every view by id and the
     * later callbacks write to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        initView();
    }


    /**
     * Builds the product from the extras and binds it to the views, starts the detail request when
     * a network is available, installs the toolbar, sets the button's state from the stock flag
     * and sets up tracking, in that order.
     */
    private void initView() {

        intent = getIntent();

        // Missing string extras become null. Both boolean extras default to true, so a launch
        // carrying only an id, as the search suggestions send, shows "Out of stock", hides the
        // sale badge and greys out the button until the detail response arrives.
        mProduct = new Product();
        mProduct.setId(intent.getStringExtra("id"));
        mProduct.setImage(intent.getStringExtra("image"));
        mProduct.setThumbnail(intent.getStringExtra("thumbnail"));
        mProduct.setMRP(intent.getStringExtra("mrp"));
        mProduct.setRating(intent.getStringExtra("rating_total"));
        mProduct.setSellingPrice(intent.getStringExtra("sellingprice"));
        mProduct.setDescription(intent.getStringExtra("description"));
        mProduct.setName(intent.getStringExtra("name"));
        mProduct.setUrl(intent.getStringExtra("url"));
        // This second call replaces the description set above with the sub_category extra. The
        // cart requests send that field as product_type until the detail response replaces
        // mProduct.
        mProduct.setDescription(intent.getStringExtra("sub_category"));
        mProduct.setOnSale(intent.getBooleanExtra("is_on_sale",true));
        mProduct.setmOutOfStock(intent.getBooleanExtra("is_out_of_stock",true));

        toolbar=(Toolbar) findViewById(R.id.tool_bar);
        imgShare = (ImageView)findViewById(R.id.imgShare);
        imgProduct = (NetworkImageView)findViewById(R.id.imgProduct);
        lblMRP = (TextView)findViewById(R.id.lblMRP);
        lblPrice= (TextView)findViewById(R.id.lblPrice);
        lblRating= (TextView)findViewById(R.id.lblRating);
        lblProduct=(TextView)findViewById(R.id.lblName);
        lblDescription=(TextView)findViewById(R.id.lblDescription);
        lblDiscount=(TextView)findViewById(R.id.lblDiscount);
        formDescription=(TextView)findViewById(R.id.formDescription);
        imgonSale = (TextView)findViewById(R.id.imgonSale);

        // An out-of-stock product shows text where the discount would go. INVISIBLE, unlike GONE,
        // keeps the badge's space in the layout, so the other views do not shift.
        if(mProduct.ismOutOfStock()) {
            lblDiscount.setText("Out of stock");
            imgonSale.setVisibility(View.INVISIBLE);
        }
        else {
            // getDiscount() is the percentage off the MRP. For example, 12.5 is shown as
            // "12.50% off".
            lblDiscount.setText(String.format("%.2f%% off", mProduct.getDiscount()));
            if (mProduct.isOnSale())
                imgonSale.setVisibility(View.VISIBLE);
            else
                imgonSale.setVisibility(View.INVISIBLE);
        }
        lblProduct.setText(mProduct.getName());
        lblPrice.setText("Rs. "+mProduct.getSellingPrice());
        lblMRP.setText("Rs. "+mProduct.getMRP());
        // OR-ing the strike-through flag into the current flags keeps any flags already set, and
        // the MRP is drawn crossed out beside the selling price.
        lblMRP.setPaintFlags(lblMRP.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        lblRating.setText(mProduct.getRating()+" Rating");
        lblDescription.setText(mProduct.getDescription());
        formDescription.setText(mProduct.getDescription());


        recyclerView = (RecyclerView) findViewById(R.id.similarProducts);


        // The image loader comes from the app-wide singleton, so its image cache is shared with
        // other screens; the detail response uses it again for the refreshed image.
        mImageLoader = MySingleton.getInstance(getApplicationContext()).getImageLoader();

        layoutAddToCart =(TextView)findViewById(R.id.layoutAddToCart);

        imgProduct.setImageUrl(mProduct.getImage(), mImageLoader);

        // Share takes the bitmap from the image view's drawing cache, saves it as a PNG in the
        // public Downloads folder and offers it with the product name and URL as text.
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgProduct.buildDrawingCache();
                Bitmap bmap = imgProduct.getDrawingCache();

                // The current time in milliseconds is put into the name, so each share writes a
                // new file named like share_image_<millis>.png instead of overwriting the last
                // one.
                String fileName = "share_image_" + System.currentTimeMillis() + ".png";

                Uri bmpUri = Utils.saveBitmapToFile(bmap, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName);

                // When the view has no drawn bitmap, no share chooser is opened.
                if (bmap != null) {

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,"Checkout this product - "+mProduct.getName()+"\n"+mProduct.getUrl());
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, mProduct.getName());
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    // This second setType replaces "text/plain", so the chooser lists apps that
                    // accept images; the text extra is still attached.
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                }
            }
        });

        // Without a connection the screen keeps the values from the intent, and only a toast tells
        // the user.
        if(Utils.isNetworkAvailable(getApplicationContext())) {
            getProductDetails();
        }
        else
        {
            Utils.showToast(getApplicationContext(), "Internet is not Connected.");
        }

        // Installing the toolbar as the support action bar is what lets the menu callbacks below
        // fill it and lets the up button show.
        if(toolbar!=null)
        {

            toolbar.setTitle("HerbalStore");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // A null listener makes taps on the grey button do nothing. The detail response applies
        // the same rule again with the server's stock flag, which can enable the button.
        if(mProduct.ismOutOfStock())
        {
            layoutAddToCart.setOnClickListener(null);

            layoutAddToCart.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        }
        else {
            layoutAddToCart.setBackgroundColor(getResources().getColor(R.color.green));
            layoutAddToCart.setOnClickListener(this);
        }

        // This runs before the detail response, so tracking uses the id and name taken from the
        // intent.
        setupEcommerceTracking();
    }

    /**
     * Runs after onCreateOptionsMenu and again after each invalidateOptionsMenu, as from onStart,
     * onResume, logout and cart changes. It needs searchView, which onCreateOptionsMenu sets, and
     * each time it clears the query and collapses the search view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.setQueryHint("Enter Product Name");
        // This hint replaces the one set on the line above, and the font tag draws it in a light
        // colour.
        searchView.setQueryHint(Html.fromHtml("<font color = #ECEFF1>" + "Search Products" + "</font>"));

        MenuItem register=menu.findItem(R.id.action_login);
        MenuItem logout=menu.findItem(R.id.action_logout);
        MenuItem myAccount=menu.findItem(R.id.action_myaccount);
        MenuItem myWallet=menu.findItem(R.id.action_mywallet);
        MenuItem myRefer=menu.findItem(R.id.action_referearn);

        // Login is shown only when logged out, and logout, account, wallet and refer-and-earn are
        // shown only when logged in; the two branches set all five items.
        if(Utils.isLogged(getApplicationContext()))
        {
            register.setVisible(false);
            logout.setVisible(true);
            myAccount.setVisible(true);
            myWallet.setVisible(true);
            myRefer.setVisible(true);
        }
        else
        {
            register.setVisible(true);
            logout.setVisible(false);
            myAccount.setVisible(false);
            myWallet.setVisible(false);
            myRefer.setVisible(false);
        }
        return true;
    }

    /**
     * Inflates the menu, wires the search view to search(), and fills the cart badge from the
     * local cart database.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_home, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search item's action view is the SearchView; setSearchableInfo links it to this
        // activity's searchable configuration from the SearchManager.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setGravity(Gravity.RIGHT);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                        getComponentName()));

        // Both submit and every text change call search, so each keystroke sends one request.
        // Returning false leaves the SearchView's default handling in place.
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

        View cartActionView = menu.findItem(R.id.action_cart).getActionView();
        final TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);

        // The cart database is opened, read and closed here. The badge shows the number of cart
        // rows and is hidden when the cart is empty.
        CartItem cartItem=new CartItem(getApplicationContext());
        cartItem.open();

        notifCount.setText(String.valueOf(cartItem.getAllCartItems(getApplicationContext()).size()));
        if(cartItem.getAllCartItems(getApplicationContext()).size()==0)notifCount.setVisibility(View.GONE);
        cartItem.close();

        RelativeLayout layoutCart = (RelativeLayout) cartActionView.findViewById(R.id.layoutCart);

        // Taps on a custom action view do not reach onOptionsItemSelected, so the cart layout
        // needs its own listener to open the cart screen.
        layoutCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {

                Intent intent=new Intent(ProductDetailsActivity.this,ShoppingCartActivity.class);
                startActivity(intent);
            }

        });
        return true;
    }

    /**
     * Returning from another screen, such as login or the cart, may have changed the login state
     * or the cart, so the menu is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // invalidateOptionsMenu makes the menu be built again, so onCreateOptionsMenu rereads the
        // cart count and onPrepareOptionsMenu rereads the login state.
        invalidateOptionsMenu();
    }

    /**
     * The Flurry session started here is ended in onStop. Both calls are wrapped so that an
     * analytics failure is only logged and the screen still opens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
        catch(Exception e){
            e.printStackTrace();
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            FlurryAgent.onEndSession(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the query text and the device's local IP address to the search endpoint. The
     * response's "products" array becomes mSearchProducts and a new suggestion adapter built from
     * it. Network errors are only logged.
     */
    private void search(final String key) {

        String URL_SEARCH = Config.getServerURL() + Config.URL_SEARCH;

        // The old results are dropped at once; the live suggestions keep their own list. Until the
        // response arrives, the list stays empty.
        if(mSearchProducts!=null)mSearchProducts = new ArrayList<>();

        MySingleton.getInstance(getApplicationContext()).getRequestQueue();

        StringRequest sr = new StringRequest(Request.Method.POST, URL_SEARCH, new Response.Listener<String>() {
            @Override
            public void onResponse(String strresponse) {

                Log.d(strresponse.toString());

                try
                {
                    JSONObject response = new JSONObject(strresponse);

                    JSONArray jsonArray=response.getJSONArray("products");

                    if(mSearchProducts!=null) mSearchProducts.clear();

                    Log.e("Searched","HerbalStore-"+response.toString());

                    // The names are then built from this list in the same order, which
                    // getCursorByQuery needs to pair each name with its id.
                    mSearchProducts=  Product.parseSearch(jsonArray);

                    List<String> names=new ArrayList<String>();

                    for(int i=0;i<mSearchProducts.size();i++)
                        names.add(mSearchProducts.get(i).getName());

                    // An empty constraint gives one row per result as (index, name, id); for
                    // example, results A with id "7" and B with id "9" give rows (0, A, 7) and (1,
                    // B, 9).
                    searchView.setSuggestionsAdapter(new SearchableCursorAdapter(getApplicationContext(),getCursorByQuery(names,"",mSearchProducts),names,mSearchProducts));

                }
                catch(Exception e)
                {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Searched",error.getMessage()+","+error.toString());
            }
        }){
            // Volley calls this when it builds the POST body; q is the text as typed and can be
            // empty after the field is cleared.
            @Override
            protected Map<String, String> getParams(){

                Map<String,String > params = new HashMap<String,String>();
                params.put("q",key);
                params.put("ip_addr", Utils.getLocalIpAddress());
                return params;
            }
        };

        MySingleton.getInstance(getApplicationContext()).getRequestQueue().add(sr);
    }

    /**
     * The checks are separate ifs. Blog, order tracking and cart return true right away; the other
     * matched items act and then fall through to the super call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_blog)
        {
            Intent intent=new Intent(this, BlogItemListActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_login)
        {
            Intent intent=new Intent(this,LoginSignup.class);
            startActivity(intent);
        }
        if (id == R.id.action_logout)
        {
            // Logout clears the stored user data and rebuilds the menu, so the login item returns
            // and the account items hide.
            Utils.clearData(getApplicationContext());
            Utils.showToast(this,"Logout Successfully ");
            invalidateOptionsMenu();
        }
        if (id == R.id.action_trackorder)
        {
            showOrderTrackingDialog();
            return true;
        }

        if (id == R.id.action_myaccount)
        {
            Intent intent = new Intent(this,MyAccount.class);
            startActivity(intent);
        }
        if (id == R.id.action_contact_us)
        {
            Intent intent=new Intent(this,ContactUsActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_mywallet)
        {
            Intent intent=new Intent(this,MyWallet.class);
            startActivity(intent);
        }
        if(id==R.id.action_referearn)
        {
            Intent intent=new Intent(this,ReferEarn.class);
            startActivity(intent);
        }
        if(id==R.id.action_share_app)
        {
            String strMessage="Users Install HerbalStoreApp For More Offers";
            shareText(strMessage);
        }
        if(id==R.id.action_rate_app)
        {
            try
            {

                // Opens the app's page through the market scheme. The catch keeps a device that
                // has no handler for that URI, which throws ActivityNotFoundException, from
                // crashing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pririvel.healthtree")));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        if (id == R.id.action_cart)
        {
            Intent intent=new Intent(this,ShoppingCartActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chooser for plain text with a fixed subject and the given message as the body.
     */
    public void shareText(String strMessage)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "herbalstore.example");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Posts the product id. The response holds two arrays: the first product replaces mProduct and
     * refreshes all views and the button state, and the similar products fill a horizontal list.
     * Network errors are only logged and leave the screen unchanged.
     */
    public void getProductDetails()
    {
        String URL_PRODUCT_DETAIL= Config.getServerURL()+ Config.URL_PRODUCT_DETAIL;

        Log.e("Product","Product id -"+mProduct.getId());
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL_PRODUCT_DETAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strresponse) {
                        Log.d(strresponse.toString());
                        try {

                            JSONObject response = new JSONObject(strresponse);

                            // Both arrays must be present. A missing key throws, and the catch
                            // below shows a toast and leaves the screen as the intent built it.
                            JSONArray jsonArrayProduct = response.getJSONArray("product_details");

                            JSONArray jsonArraySimilar = response.getJSONArray("similar_products");

                            mProductsList = Product.parseJSON(jsonArrayProduct);

                            mSimilarProducts = Product.parseJSON(jsonArraySimilar);

                            // An empty or unparsable product array leaves the product and views
                            // from the intent in place, while similar products are still handled
                            // below.
                            if (mProductsList != null && mProductsList.size() > 0) {

                                mProduct = mProductsList.get(0);

                                lblProduct.setText(mProduct.getName());
                                formDescription.setText(mProduct.getDescription());
                                lblPrice.setText("Rs. "+mProduct.getSellingPrice());
                                lblMRP.setText("Rs. "+mProduct.getMRP());
                                lblRating.setText(mProduct.getRating()+" Rating");
                                lblDescription.setText(mProduct.getDescription());
                                // The HTML product detail, rendered with Html.fromHtml, replaces
                                // the plain description set on the line before.
                                lblDescription.setText(Html.fromHtml(mProduct.getProductDetail()));

                                imgProduct.setImageUrl(mProduct.getImage(), mImageLoader);

                                // Enabling happens here as well as disabling, so a product the
                                // intent marked out of stock (the default when the extra is
                                // missing) becomes buyable when the server reports it in stock.
                                if(mProduct.ismOutOfStock()) {

                                     lblDiscount.setText("Out of stock");
                                     imgonSale.setVisibility(View.INVISIBLE);
                                    layoutAddToCart.setOnClickListener(null);
                                    layoutAddToCart.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                                }
                                else
                                {
                                    layoutAddToCart.setOnClickListener(ProductDetailsActivity.this);
                                    layoutAddToCart.setBackgroundColor(getResources().getColor(R.color.green));
                                    lblDiscount.setText(String.format("%.2f%% off", mProduct.getDiscount()));

                                    if(mProduct.isOnSale()) imgonSale.setVisibility(View.VISIBLE);
                                    else
                                        imgonSale.setVisibility(View.INVISIBLE);
                                }

                                if (toolbar != null) {

                                    toolbar.setTitle("HerbalStore");
                                }

                            }

                            // The list is made visible only when there is at least one similar
                            // product; otherwise it keeps the visibility set in the layout.
                            if (mSimilarProducts != null && mSimilarProducts.size() > 0) {

                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(ProductDetailsActivity.this);
                                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


                                recyclerView.setLayoutManager(mLayoutManager);
                                HomeScreenListAdapter mAdapter = new HomeScreenListAdapter(ProductDetailsActivity.this, mSimilarProducts);
                                mAdapter.adapterType=1;
                                recyclerView.setAdapter(mAdapter);
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            Utils.showToast(getApplicationContext(), "Could not load Product Details. Please Retry!!");
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("Product details",error.getMessage()+","+error.toString());
            }
        }){
            // Runs when Volley builds the body, so it sends the id of the product built from the
            // intent, before the response replaces mProduct.
            @Override
            protected Map<String, String> getParams(){

                Map<String,String > params = new HashMap<String,String>();
                params.put("id",mProduct.getId());

                return params;
            }
        };

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Expects an open CartItem handle and looks up the local rows for the current product. If any
     * exist, it posts an update that raises the quantity by one; otherwise it posts a new item
     * with quantity 1. The local database changes only after a response with status_code 200, and
     * each callback path closes the handle.
     */
    private void addToCart(final CartItem cartItem) {


        Log.e("error","call for add to cart");

        String URL_ADD_TO_CART = Config.getServerURL() + Config.URL_ADD_TO_CART;

        final List<CartItem> cartItems = cartItem.getProductRecords(getApplicationContext(), mProduct.getId());

        if (cartItems.size() > 0)
        {

            // Only the first matching row is used. For example, a stored quantity of 2 gives
            // newQty 3, which is sent as "3" and written locally on success.
            final int newQty = cartItems.get(0).getQty() + 1;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    URL_ADD_TO_CART,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String strresponse) {

                            Log.e("add cart","add"+strresponse.toString());

                            try
                            {
                                JSONObject response = new JSONObject(strresponse);

                                // An "error" key takes priority, and its text is shown with
                                // nothing stored. A status_code other than 200 stores nothing and
                                // shows nothing in this branch.
                                if(response.has("error"))
                                {
                                    Utils.showToast(getApplicationContext(),response.getString("error"));
                                }
                                else if(response.has("status_code"))
                                {
                                    if(response.getString("status_code").equalsIgnoreCase("200"))
                                    {
                                        String cartId=response.getString("cart_id");
                                        // The cart id from the server is stored on each success
                                        // and used later as a guest's token.
                                        Utils.writePreference(getApplicationContext(),"cartid",cartId);

                                        cartItem.setId(Integer.parseInt(mProduct.getId()));
                                        // The first matching row gets the new quantity in memory
                                        // and then in the database, through that row's own open
                                        // and close.
                                        cartItems.get(0).setQty(newQty);
                                        cartItems.get(0).open();
                                        cartItems.get(0).updateQuantity(newQty);
                                        cartItems.get(0).close();

                                        // The badge counts rows, not units, so raising a quantity
                                        // from 2 to 3 leaves the number the same; the menu rebuild
                                        // that follows reads it again from the database.
                                        View cartActionView = mOptionsMenu.findItem(R.id.action_cart).getActionView();
                                        TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);
                                        CartItem cartItem1 = new CartItem(getApplicationContext());
                                        cartItem1.open();
                                        notifCount.setText(String.valueOf(cartItem1.getAllCartItems(getApplicationContext()).size()));
                                        cartItem1.close();
                                        invalidateOptionsMenu();
                                        cartItem.getAllCartItems(getApplicationContext());
                                        Utils.showToast(getApplicationContext(), "Cart Updated Succesfully!");

                                    }
                                }


                            } catch (Exception e)
                            {
                                Utils.showToast(getApplicationContext(), "Could not Update Cart!!");
                            }
                            // Closing here covers both success and a failed parse; the error
                            // listener closes the handle for network failures.
                            cartItem.close();
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(error.getMessage()+","+error.toString());
                    cartItem.close();
                }
            }){
                @Override
                protected Map<String, String> getParams(){

                    Map<String,String > params = new HashMap<String,String>();

                    // Logged-in users send their access token. Guests send the cart id stored from
                    // an earlier successful add and are also flagged with guest=true below.
                    params.put("token",Utils.readStrPreference(getApplicationContext(),
                            Utils.readBooleanPreference(getApplicationContext(), "isLogged") ? "accesstoken" : "cartid"));
                    params.put("id", mProduct.getId());
                    params.put("quantity", String.valueOf(newQty));
                    // product_type carries whatever the description field holds at the time, as
                    // set from the intent or from the detail response.
                    params.put("product_type", mProduct.getDescription());
                    // update=1 marks this as a change to an existing item, unlike the new-item
                    // request below, which sends no such key.
                    params.put("update", "1");
                    Log.d(mProduct.getDescription());

                    if (!Utils.readBooleanPreference(getApplicationContext(), "isLogged"))
                        params.put("guest", "true");

                    // only the keys are logged so the token stays out of the log
                    Log.e("item added to cart",params.keySet().toString());
                    return params;
                }
            };

            MySingleton.getInstance(this).addToRequestQueue(stringRequest);

        }
        else
            {
            // No local row exists for this product, so the item is posted with quantity 1 and
            // inserted locally only after status 200.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    URL_ADD_TO_CART,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String strresponse) {

                            Log.e("add cart", "add" + strresponse.toString());

                            try {
                                JSONObject response = new JSONObject(strresponse);

                                if (response.has("error")) {
                                    Utils.showToast(getApplicationContext(), response.getString("error"));
                                } else if (response.has("status_code")) {
                                    if (response.getString("status_code").equalsIgnoreCase("200")) {
                                        String cartId = response.getString("cart_id");
                                        Utils.writePreference(getApplicationContext(), "cartid", cartId);

                                        // The handle is filled from the current product. The image
                                        // address goes into both mImage and the url field, and the
                                        // discount is copied as a number.
                                        cartItem.setItemid(Integer.parseInt(mProduct.getId()));
                                        cartItem.setItemname(mProduct.getName());
                                        cartItem.mImage = mProduct.getImage();
                                        cartItem.setUrl(mProduct.getImage());
                                        cartItem.setMRP(mProduct.getMRP());
                                        // The selling price must parse as a double. If it does
                                        // not, nothing is inserted and the catch shows a toast.
                                        cartItem.setRate(Double.parseDouble(mProduct.getSellingPrice()));

                                        Log.e("rate","rte"+mProduct.getSellingPrice()+Double.parseDouble(mProduct.getSellingPrice()));
                                        cartItem.setQty(1);
                                        cartItem.setDiscount(mProduct.getDiscount());
                                        cartItem.setDescription(mProduct.getDescription());
                                        cartItem.insertItem("", getApplicationContext());
                                        cartItem.getAllCartItems(getApplicationContext());
                                        Utils.showToast(getApplicationContext(), "Item Added to Cart Succesfully!");
                                    }
                                    // The menu is rebuilt for any status_code, so the badge
                                    // reflects whatever the local database now holds.
                                    invalidateOptionsMenu();
                                }
                            } catch (Exception e) {
                                Utils.showToast(getApplicationContext(), "Could not Add Item to Cart!!");
                            }
                            cartItem.close();
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(error.getMessage() + "," + error.toString());
                    cartItem.close();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    // The token depends on the login state: the access token when logged in,
                    // otherwise the stored cart id.
                    if (Utils.readBooleanPreference(getApplicationContext(), "isLogged"))
                    {
                        params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                    }
                    else
                    {
                        if (cartItems.size() >= 0)
                            params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
                    }

                    params.put("id", mProduct.getId());
                    // A new item always starts at quantity 1; later adds of the same product go
                    // through the update branch above.
                    params.put("quantity", "1");
                    params.put("product_type", mProduct.getDescription());

                    // only the keys are logged so the token stays out of the log
                    Log.e("item added to cart to shopping", params.keySet().toString());
                    return params;
                }
            };

            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        }
    }


    /**
     * Only the add-to-cart view is handled. It asks for confirmation before any request is sent.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.layoutAddToCart:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getApplicationContext().getResources().getString(R.string.addtocartconfirm));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The handle is opened here and passed to addToCart, which uses it for the
                        // lookup and the insert and closes it once the answer is handled.
                        CartItem cartItem = new CartItem(getApplicationContext());
                        cartItem.open();

                        if (Utils.isNetworkAvailable(getApplicationContext())) {
                            addToCart(cartItem);
                        } else
                            {
                                Utils.showToast(getApplicationContext(), "Internet is not Connected!!");
                                cartItem.close();
                            }
                        // This rebuild runs before the response arrives; the response handlers
                        // rebuild the menu again once the local cart has changed.
                        invalidateOptionsMenu();
                    }
                });

                // The empty listener still gives a cancel button; an AlertDialog button press
                // dismisses the dialog by itself.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * Row i pairs fullItems[i] with the id of mSearchProducts[i], so both lists need the same
     * order and at least as many products as names.
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint) {
        final List<String> items = new ArrayList<String>();
        for (String item : fullItems) {

            items.add(item);

        }
        final String[] columns = { BaseColumns._ID, "text", "prodid" };
        // The starting values only set the array's length; each row overwrites all three slots
        // before it is added.
        final Object[] rowValues = { 0, "default", "0" };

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
     * This builds the suggestion cursor from the names and the matching product list. Row i pairs
     * fullItems[i] with searchProducts[i]'s id.
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint, ArrayList<Product> searchProducts) {
        final List<String> items = new ArrayList<String>();
        for (String item : fullItems) {

            items.add(item);

            if (item.toLowerCase(Locale.US).startsWith(
                    constraint.toLowerCase(Locale.US))) {

                items.add(item);

            }
        }
        // Rows come from fullItems directly, so the row count equals the number of names for any
        // constraint; three results give rows with _ID 0, 1 and 2.
        final String[] columns = { BaseColumns._ID, "text", "prodid" };
        // If searchProducts has no entry for the first row, that row keeps this default id, the
        // string "0".
        final Object[] rowValues = { 0, "default", "0" };

        final MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < fullItems.size(); i++) {

            rowValues[0] = i;
            rowValues[1] = fullItems.get(i);
            // If searchProducts is shorter than fullItems, the failed lookup leaves the id from the
            // previous row in rowValues, and that row is added with it.
            try{rowValues[2] = searchProducts.get(i).getId();}
            catch (Exception e){e.printStackTrace();}

            cursor.addRow(rowValues);

        }
        return cursor;
    }

    /**
     * Feeds the search view's suggestion list from a cursor with columns _ID, text and prodid.
     * Each row's layout is tagged with the product id, and a tap opens that product.
     */
    class SearchableCursorAdapter extends CursorAdapter implements Filterable {
        /**
         * Column 1 is "text", the product name; column 2, prodid, is read by its index.
         */
        private static final int COLUMN_DISPLAY_NAME = 1;


        List<String> mItems;
        ArrayList<Product> mProducts;

        public SearchableCursorAdapter(Context context, Cursor cursor,
                                       List<String> items) {
            super(context, cursor);

            mItems = items;
        }

        /**
         * The product list is kept so that a filter run can rebuild the cursor with ids through
         * getCursorByQuery.
         */
        public SearchableCursorAdapter(Context context, Cursor cursor,
                                       List<String> items,ArrayList<Product> searchProducts) {
            super(context, cursor);

            mItems = items;
            mProducts = searchProducts;
        }

        /**
         * The click listener reads the tag when the tap happens, so the tag that bindView writes
         * on a reused row view is the id that opens.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.listentry, parent, false);
            LinearLayout layoutSearch=(LinearLayout) view.findViewById(R.id.layoutSearch);
            final TextView textView = (TextView) view
                    .findViewById(R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            layoutSearch.setTag(cursor.getString(2));

            layoutSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The new screen gets only the id; the other extras take the defaults
                    // described in initView until its own detail request answers.
                    String id=v.getTag().toString();
                    Intent intent=new Intent(ProductDetailsActivity.this,ProductDetailsActivity.class);
                    intent.putExtra("id",id);
                    startActivity(intent);
                }
            });
            return view;
        }

        /**
         * Runs when a row view is reused for another cursor row, refreshing both the name and the
         * id tag.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView textView = (TextView) view
                    .findViewById(R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));

            Log.e(cursor.getString(COLUMN_DISPLAY_NAME)+"-"+cursor.getString(2));

            LinearLayout layout=(LinearLayout)view.findViewById(R.id.layoutSearch);
            layout.setTag(cursor.getString(2));
        }

        /**
         * The name in column 1 is the text the search view uses when a suggestion becomes the
         * query.
         */
        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(COLUMN_DISPLAY_NAME);
        }

        /**
         * The adapter's filter calls this off the main thread. A FilterQueryProvider set on the
         * adapter takes over; otherwise the cursor is rebuilt from the stored names and products.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            FilterQueryProvider filter = getFilterQueryProvider();
            if (filter != null) {
                return filter.runQuery(constraint);
            }
            // The typed text may be any CharSequence, or null when the filter is cleared.
            return getCursorByQuery(mItems, constraint == null ? "" : constraint.toString(),mProducts);
        }
    }

    /**
     * Describes the product as a Google Analytics ecommerce product at list position 1, with
     * custom dimension 1 set to "Member", and adds it as an impression in the "Search Results"
     * list on a screen-view builder.
     */
    private void setupEcommerceTracking() {

        // Define a product to be tracked.
        com.google.android.gms.analytics.ecommerce.Product product =
                new com.google.android.gms.analytics.ecommerce.Product()
                        .setId(mProduct.getId())
                        .setName(mProduct.getName())
                        .setBrand("HerbalStore")
                        .setPosition(1)
                        .setCustomDimension(1, "Member");

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addImpression(product,"Search Results");
    }

    /**
     * Shows a title-less dialog with a transparent background. Cancel closes it; Set closes it,
     * shows a progress dialog and posts the order and contact numbers to the tracking endpoint.
     */
    private void showOrderTrackingDialog() {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.alert_track_order);

        TextView actionCancel = (TextView)dialog.findViewById(R.id.actionCancel);

        actionCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView actionSet = (TextView)dialog.findViewById(R.id.actionSet);

        actionSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The fields are looked up when Set is tapped, and getParams reads their text
                // later, when Volley builds the body.
                final EditText txtOrderNumber = (EditText)dialog.findViewById(R.id.txtOrderNumber);
                final EditText txtContactNumber = (EditText)dialog.findViewById(R.id.txtContactNumber);

                String URL_TRACK_ORDER = Config.getServerURL() + Config.URL_TRACK_ORDER;

                // The progress dialog's content is replaced by a custom layout on a transparent
                // background, and it is stored in the field so that either callback can dismiss
                // it.
                progressDialog = ProgressDialog.show(ProductDetailsActivity.this, null,null);

                progressDialog.setContentView(R.layout.progress);

                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.dismiss();

                MySingleton.getInstance(getApplicationContext()).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_TRACK_ORDER,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // Dismissing before parsing makes sure a bad response still clears
                                // the progress dialog.
                                if(progressDialog!=null && progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }

                                Log.d(response.toString());

                                try {

                                    JSONObject jsonObject = new JSONObject(response);

                                    // status_code and success are both read first, and a response
                                    // lacking either throws into the catch, which shows nothing.
                                    String status_code = jsonObject.getString("status_code");

                                    boolean success = jsonObject.getBoolean("success");

                                    // For example, {"success":false,"status_code":"404"} shows the
                                    // no-match toast. A success without "message" and any other
                                    // failure code show nothing.
                                    if (success) {

                                        if (jsonObject.has("message")) {

                                            String html = jsonObject.getString("message");

                                            // The message is HTML and is passed as the "html"
                                            // extra to the tracking screen.
                                            Intent intent = new Intent(ProductDetailsActivity.this, OrderTrackActivity.class);
                                            intent.putExtra("html", html);
                                            startActivity(intent);
                                        }

                                    } else {

                                        if (status_code.equalsIgnoreCase("201")) {
                                            Utils.showToast(ProductDetailsActivity.this, "Your order is under processing, tracking info will update soon");
                                        }

                                        if (status_code.equalsIgnoreCase("404")) {
                                            Utils.showToast(ProductDetailsActivity.this, "Sorry! No match found in processed orders");
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.e(response);
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if(progressDialog!=null && progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }
                                error.printStackTrace();

                                Utils.showToast(ProductDetailsActivity.this, "Could not Track order. Please Retry!!");
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams()  {

                        Map<String, String> params = new HashMap<String, String>();

                        params.put("order_digits", txtOrderNumber.getText().toString());
                        params.put("contact", txtContactNumber.getText().toString());

                        return params;
                    }
                };

                // Each attempt may take 30000 ms, that is 30 seconds, with Volley's default retry
                // count and backoff multiplier.
                int socketTimeout = 30000;

                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                stringRequest.setRetryPolicy(policy);

                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            }

        });

        // The Set and Cancel listeners are attached before the dialog is shown, so both work from
        // the first tap.
        dialog.show();

    }

}
