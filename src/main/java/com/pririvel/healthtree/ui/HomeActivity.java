/*
 * Runs the app's home screen: it loads a home-page JSON document from the server, keeps product
 * lists, categories and banner values in fields, and fills a HomeFragment and a category drawer
 * from them. When the network is down or the request fails, the last saved response is read back
 * from homepage.txt and parsed by the same steps. The toolbar menu holds a search view whose every
 * text change posts a search request; each response becomes a MatrixCursor of name and product id
 * that a nested cursor adapter shows as suggestions, and tapping one opens product details. The
 * menu also shows a cart count read from the local cart store, entries that depend on login and
 * network state, and an order-tracking dialog that posts its form and opens the returned message.
 * Flurry and Google Analytics sessions start and stop with the activity lifecycle.
 */
package com.pririvel.healthtree.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.ExpandableDrawerAdapter;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.model.Category;
import com.pririvel.healthtree.model.Product;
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
 * Registered as the drawer list's group-expand listener once categories are parsed, replacing the
 * listener set in initView.
 */
public class HomeActivity extends AppCompatActivity implements  ExpandableListView.OnGroupExpandListener

{
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ExpandableListView leftDrawerList;
	/**
	 * Public product lists, reassigned by every home-page parse, whether it comes from the server
	 * or from the saved file.
	 */
	public ArrayList<Product> mAllSale;
	public ArrayList<Product> mBestSellers;
	public ArrayList<Category> mCategories;
	public ArrayList<Product> mFeatured;
	public ArrayList<Product> mMaxDiscounted;
	/**
	 * Result of the latest search; suggestion rows take product ids from it by position, so its
	 * order must match the names shown.
	 */
	public ArrayList<Product> mSearchProducts;
	SearchView searchView;
	/**
	 * Static, so it outlives this instance; parseBanners clears it and refills it with up to eight
	 * banner values.
	 */
	public static ArrayList<String> mBanners;

	private Menu mOptionsMenu;
	private FrameLayout parentHolderLayout;
	HomeFragment fragment;
	ProgressDialog progressDialog;

	private ActionBarDrawerToggle drawerToggle;
	public static FragmentManager sFragmentManager;
	private int lastClickedPosition;
	private int lasGroupSelectedIndex = -1;
	/**
	 * Set by the toggle callbacks in initDrawer to track whether the drawer is open.
	 */
	private boolean isDrawerOpened = false;
	private ExpandableDrawerAdapter adapter;
	private LinearLayout topLevelLayout;
	private LinearLayout lblSlowInternet;
	/**
	 * Raw JSON text last read back from homepage.txt; static like mBanners.
	 */
	public static String offlineData = "";
	private ArrayList<String> groupItem = new ArrayList<>();
	private ArrayList<Object> childItem = new ArrayList<>();
	/**
	 * Built from Config at the start of each home-page load.
	 */
	private String URL_HOMEPAGE = "";

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// The overlay and the slow-internet banner must be looked up before hasRunBefore runs,
		// since it changes the overlay's visibility.
		topLevelLayout = (LinearLayout) findViewById(R.id.top_splash_layout);
		lblSlowInternet = (LinearLayout) findViewById(R.id.lblSlowInternet);
		lblSlowInternet.setVisibility(View.INVISIBLE);

		// True on every run after the first, when the overlay stays hidden. On the first run,
		// hasRunBefore has already made it visible.
		if (this.hasRunBefore()) {
			topLevelLayout.setVisibility(View.INVISIBLE);
		}

		Utils.getKeyHash(getApplicationContext());

		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		// initView must run before initDrawer, because the drawer toggle needs the toolbar and
		// drawerLayout that initView finds.
		initView();
		initDrawer();

		// Online, the page is fetched and filled in later by the request callbacks; offline, the
		// saved response is parsed before onCreate continues.
		if (Utils.isNetworkAvailable(this.getApplicationContext())) {
			this.loadHomePage();
		}
		else
		{
			Utils.showToast(getApplicationContext(), "Internet is not Connected.");
			this.offlineData = Utils.readFromFile(getApplicationContext(), "homepage.txt");
			populateHomePage(this.offlineData);
		}

		// Handles a search intent that started the activity; later ones arrive through
		// onNewIntent.
		handleIntent(getIntent());

		// Analytics is set up last; a local dispatch period of 1800 seconds means queued hits are
		// sent every thirty minutes.
		analytics = GoogleAnalytics.getInstance(HomeActivity.this);
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker(getString(R.string.analyticstrackingid));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reruns onPrepareOptionsMenu so the login and network entries reflect the current state.
		invalidateOptionsMenu();
		// Refreshes the cart badge count. Any exception, such as mOptionsMenu still being null
		// before onCreateOptionsMenu has run, is swallowed and the badge keeps its old text.
		try {
			View cartActionView = mOptionsMenu.findItem(R.id.action_cart).getActionView();

			TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);

			// The cart store is opened only to count its items and is closed right after.
			CartItem cartItem = new CartItem(getApplicationContext());
			cartItem.open();
			notifCount.setText(String.valueOf(cartItem.getAllCartItems(getApplicationContext()).size()));
			cartItem.close();

		}
		catch (Exception e) {

		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// analytics was created in onCreate, which always runs before onStart, so it is non-null
		// here.
		analytics.reportActivityStart(this);

		invalidateOptionsMenu();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer toggle icon with the drawer's open or closed state once the activity's
		// state is restored.
		drawerToggle.syncState();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after every invalidateOptionsMenu: closes the drawer and clears and collapses the
		// search view before the items are shown again.
		drawerLayout.closeDrawers();

		searchView.setQuery("", false);
		searchView.setIconified(true);

		MenuItem register = menu.findItem(R.id.action_login);
		MenuItem logout = menu.findItem(R.id.action_logout);
		MenuItem offline = menu.findItem(R.id.action_offline);
		MenuItem myAccount = menu.findItem(R.id.action_myaccount);
	    MenuItem myWallet = menu.findItem(R.id.action_mywallet);

		MenuItem myRefer = menu.findItem(R.id.action_referearn);



		MenuItem terms = menu.findItem(R.id.action_terms);

		// The offline entry is visible only while no network is available.
		if (Utils.isNetworkAvailable(this)) {
			offline.setVisible(false);
		}
		else
		{
			offline.setVisible(true);
		}

		// Logged-in users see logout, account, wallet and referral; others see only the login
		// entry among these.
		if (Utils.isLogged(getApplicationContext()))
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

		terms.setVisible(true);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		mOptionsMenu = menu;
		// The menu is kept in mOptionsMenu so onResume can reach the cart badge later.
		getMenuInflater().inflate(R.menu.menu_home, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// searchView is assigned only here; onPrepareOptionsMenu and the drawer-open callback use
		// it, so they depend on the menu having been created.
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setGravity(Gravity.RIGHT);
		searchView.setQueryHint("Enter Product Name");
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// This hint replaces the plain one set above; the HTML font tag sets its colour.
		searchView.setQueryHint(Html.fromHtml("<font color = #ECEFF1>Search Products</font>"));

		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawers();
			}
		});

		// Both submit and every text change send a search request, so typing "abc" posts three
		// requests, for "a", "ab" and "abc".
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				search(query);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The window token comes from the currently focused view, which during a submit is
				// the search field.
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				search(newText);
				return true;
			}
		});

		// The cart item uses a custom action view, so its count is set by hand and its taps are
		// handled by layoutCart below.
		View cartActionView = menu.findItem(R.id.action_cart).getActionView();


		TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);

		CartItem cartItem = new CartItem(getApplicationContext());
		cartItem.open();
		notifCount.setText(String.valueOf(cartItem.getAllCartItems(getApplicationContext()).size()));
		// With an empty cart the badge is hidden instead of showing 0.
		if ((cartItem.getAllCartItems(getApplicationContext()).size() == 0)) {
			notifCount.setVisibility(View.GONE);
		}
		cartItem.close();

		final RelativeLayout layoutCart = (RelativeLayout) cartActionView.findViewById(R.id.layoutCart);

		layoutCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, ShoppingCartActivity.class);
				startActivity(intent);
			}
		});

		return true;
	}

	/**
	 * Branches without a return statement fall through to the superclass call at the end.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_blog) {
			Intent intent = new Intent(this, BlogItemListActivity.class);
			startActivity(intent);
			return true;
		}

		if (id == R.id.action_settings) {
			return true;
		}

		if (id == R.id.action_trackorder) {
			showOrderTrackingDialog();
			return true;
		}

		if (id == R.id.action_myaccount) {
			Intent intent = new Intent(this, MyAccount.class);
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

		if (id == R.id.action_login) {
			Intent intent = new Intent(this, LoginSignup.class);
			startActivity(intent);

		}

		if (id == R.id.action_logout) {
			// Clears the stored session data, then rebuilds the menu so the logged-out entries
			// appear.
			Utils.clearData(getApplicationContext());
			Utils.showToast(this, "Logout Successfully ");
			invalidateOptionsMenu();
		}

		if (id == R.id.action_contact_us) {
			Intent intent = new Intent(this, ContactUsActivity.class);
			startActivity(intent);

		}

		if (id == R.id.action_share_app) {
			String strMessage = "Users Install TheHealthTreeApp For More Offers,  https://play.google.com/store/apps/details?id=com.pririvel.healthtree&hl=en";
			shareText(strMessage);

		}

		if (id == R.id.action_rate_app)
		{
			// Wrapped because startActivity throws when no installed app handles the market
			// scheme.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pririvel.healthtree")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (id == R.id.action_cart) {
			Intent intent = new Intent(this, ShoppingCartActivity.class);
			startActivity(intent);
			return true;
		}

		if (id == R.id.action_terms) {
			Intent intent = new Intent(this, TermsConditions.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a cursor with one row per name: _ID is the index, text is the name, and prodid is the
	 * id of the product at the same index in mSearchProducts.
	 */
	Cursor getCursorByQuery(List<String> fullItems, String constraint)
	{
		List<String> items = new ArrayList<String>();
		for (String item : fullItems) {
			items.add(item);
		}

		String[] columns = {
				BaseColumns._ID,
				"text",
				"prodid"
		};

		// One array is refilled for every row; MatrixCursor.addRow copies its values, so earlier
		// rows keep their own.
		Object[] rowValues = new Object[] {
				0, "default", "0"
		};

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < fullItems.size(); i++) {
			rowValues[0] = i;
			rowValues[1] = fullItems.get(i);
			rowValues[2] = mSearchProducts.get(i).getId();
			cursor.addRow(rowValues);
		}
		return cursor;
	}

	/**
	 * Used by the suggestion adapter. The id is taken from searchProducts by position, so
	 * searchProducts must line up with fullItems.
	 */
	Cursor getCursorByQuery(List<String> fullItems, String constraint, ArrayList<Product> searchProducts)
	{
		List<String> items = new ArrayList<String>();
		for (String item : fullItems) {
			items.add(item);
			if (item.toLowerCase(Locale.US).startsWith(constraint.toLowerCase(Locale.US)))
				items.add(item);
		}

		String[] columns = {
				BaseColumns._ID,
				"text",
				"prodid"};
		Object[] rowValues = new Object[] {0, "default", "0"};
		MatrixCursor cursor = new MatrixCursor(columns);
		// The row count equals fullItems.size(); for example names "Oil" and "Tea" with products
		// of ids 7 and 9 give rows (0, Oil, 7) and (1, Tea, 9).
		for (int i = 0; i < fullItems.size(); i++)
		{
			rowValues[0] = i;
			rowValues[1] = fullItems.get(i);
			// If searchProducts is shorter than fullItems, the exception is swallowed and rowValues[2] keeps
			// the id written for the previous row.
			try {
				rowValues[2] = searchProducts.get(i).getId();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			cursor.addRow(rowValues);
		}

		return cursor;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		int len = adapter.getGroupCount();
		for (int i = 0; i < len; i++) {
		}

	}

	/**
	 * Shows search suggestions from a cursor whose column 1 is the name and column 2 the product
	 * id; each row carries the id as a view tag so a tap can open ProductDetailsActivity.
	 */
	class SearchableCursorAdapter extends CursorAdapter implements Filterable {
		private static final int COLUMN_DISPLAY_NAME = 1;

		/**
		 * Names and products are kept so that filtering can rebuild the cursor from the same data.
		 */
		List<String> mItems;

		ArrayList<Product> mProducts;

		/**
		 * This constructor leaves mProducts null; search uses the four-argument one.
		 */
		public SearchableCursorAdapter(Context ctx, Cursor c, List<String> items) {
			super(ctx, c);
			mItems = items;
		}

		public SearchableCursorAdapter(Context ctx, Cursor c, List<String> items, ArrayList<Product> searchProducts) {
			super(ctx, c);
			mItems = items;
			mProducts = searchProducts;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.listentry, parent, false);

			LinearLayout layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);


			final TextView textView = (TextView) view.findViewById(R.id.name_entry);
			textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));

			// product id is kept on the row and used to open its details
			layoutSearch.setTag(cursor.getString(2));

			layoutSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String id = v.getTag().toString();
					Intent intent = new Intent(HomeActivity.this, ProductDetailsActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final TextView textView = (TextView) view.findViewById(R.id.name_entry);
			textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
			Log.e(cursor.getString(COLUMN_DISPLAY_NAME) + "-" + cursor.getString(2));

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layoutSearch);
			layout.setTag(cursor.getString(2));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(COLUMN_DISPLAY_NAME);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			FilterQueryProvider filter = getFilterQueryProvider();
			if (filter != null) {
				return filter.runQuery(constraint);
			}

			return getCursorByQuery(mItems, constraint == null ? "" : constraint.toString(), mProducts);
		}
	}

	/**
	 * Needs toolbar and drawerLayout from initView. Opening the drawer also clears and collapses
	 * the search view; the super calls keep the toggle icon in step with the drawer.
	 */
	private void initDrawer()
	{
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,  R.string.drawer_open, R.string.drawer_closed){

			@Override
			public void onDrawerClosed(View drawerView) {
				isDrawerOpened = false;
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				isDrawerOpened = true;
				super.onDrawerOpened(drawerView);
				searchView.setQuery("", false);
				searchView.setIconified(true);
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open left drawer, and only leaves the activity when the drawer is
		// already closed.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			drawerLayout.closeDrawers();

		} else {
			super.onBackPressed();
		}
	}

	private void initView()
	{
		// mBanners is replaced with an empty list here, before any parse fills it.
		mBanners = new ArrayList<String>();

		leftDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		parentHolderLayout = (FrameLayout) findViewById(R.id.fragmentContainer);

		if (toolbar != null)
		{
			toolbar.setTitle("TheHealthTree");
			setSupportActionBar(toolbar);
		}

		// adding default fragment
		this.fragment = new HomeFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();

		// HomeFragment is shown at once, before any data arrives, and is refreshed after a parse
		// completes.
		fragmentManager.beginTransaction().replace(R.id.fragmentContainer, this.fragment).commit();

		// This listener is replaced by the activity itself once the category adapter is set in
		// loadHomePage or populateHomePage.
		leftDrawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				int len = adapter.getGroupCount();
				for (int i = 0; i < len; i++)
				{
				}
			}
		});

		// Returning true consumes the click, so expansion is done by hand: the group is scrolled
		// to the top, toggled, and its position stored.
		leftDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				leftDrawerList.setSelectionFromTop(groupPosition, 0);
				Boolean shouldExpand = !leftDrawerList.isGroupExpanded(groupPosition);
				if (shouldExpand) leftDrawerList.expandGroup(groupPosition);
				else leftDrawerList.collapseGroup(groupPosition);
				lastClickedPosition = groupPosition;
				return true;
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		try{
			FlurryAgent.onEndSession(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		// Pairs with reportActivityStart in onStart.
		analytics.reportActivityStop(this);
	}

	/**
	 * Reads the eight keys banner1 to banner8 in order. A missing key throws, the exception is
	 * caught, and the list keeps only the entries read before it: if banner5 is absent, mBanners
	 * ends with four items.
	 */
	private void parseBanners(JSONObject jsonObject) {
		try {
			mBanners.clear();
			mBanners.add(jsonObject.getString("banner1"));
			mBanners.add(jsonObject.getString("banner2"));
			mBanners.add(jsonObject.getString("banner3"));
			mBanners.add(jsonObject.getString("banner4"));
			mBanners.add(jsonObject.getString("banner5"));
			mBanners.add(jsonObject.getString("banner6"));
			mBanners.add(jsonObject.getString("banner7"));
			mBanners.add(jsonObject.getString("banner8"));

			Log.e("Banners Size- " + mBanners.size());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*****************************
	 *
	 *     HomePage Loading
	 *
	 ***************************/
	private void loadHomePage()
	{
		// Shows a transparent progress dialog, then queues a GET for the home JSON; both callbacks
		// dismiss the dialog, so it closes on success, on a parse error and on failure.
		URL_HOMEPAGE = Config.getServerURL() + Config.URL_HOME_PAGE;

		progressDialog = ProgressDialog.show(HomeActivity.this, null, null);
		progressDialog.setContentView(R.layout.progress);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, URL_HOMEPAGE, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{

				// The raw response is written to homepage.txt before parsing; that is the file the
				// offline and error paths read back.
				Utils.writeTofile(getApplicationContext(), response.toString(), "homepage.txt");
				Log.i(response.toString());

				try
				{
					// All five arrays and the banners object must be present; the first missing
					// key throws JSONException and skips the lists, the sort, the refresh and the
					// drawer adapter.
					JSONArray jsonArrayBestSelling = response.getJSONArray("best_seller");
					JSONArray jsonArrayAllSales = response.getJSONArray("all_sale");
					JSONArray jsonArrayFeatured = response.getJSONArray("featured");
					JSONArray jsonArrayMaxDiscounted = response.getJSONArray("max_discount");
					JSONArray jsonArrayCategories = response.getJSONArray("categories");

					HomeActivity.this.parseBanners(response.getJSONObject("banners"));

					mBestSellers = Product.parseJSON(jsonArrayBestSelling);
					mAllSale = Product.parseJSON(jsonArrayAllSales);
					mFeatured = Product.parseJSON(jsonArrayFeatured);
					mMaxDiscounted = Product.parseJSON(jsonArrayMaxDiscounted);
					mCategories = Category.parseJSON(jsonArrayCategories);

					// Each list is sorted in place so in-stock products come before out-of-stock
					// ones.
					compare(mBestSellers);
					compare(mAllSale);
					compare(mFeatured);
					compare(mMaxDiscounted);

					fragment.refreshFragment();

					//Setting up for expandable

					adapter = new ExpandableDrawerAdapter(HomeActivity.this, mCategories);
					leftDrawerList.setAdapter(adapter);
					leftDrawerList.setOnGroupExpandListener(HomeActivity.this);

				} catch (JSONException e) {
					Log.e(e.getMessage());
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}


				try {
					Log.e("here", "here");
					lblSlowInternet.setVisibility(View.VISIBLE);
					Utils.showToast(HomeActivity.this, "You Have Slow Internet Connection.");
					offlineData = Utils.readFromFile(getApplicationContext(), "homepage.txt");

					populateHomePage(offlineData);
					fragment.refreshFragment();
					Log.e("here", "here");
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.i("HealthTree", error.toString());
			}
		});

		// The tag lets onDestroy cancel this request if the activity is destroyed first.
		jsObjRequest.setTag("Products");

		// With Volley's default backoff multiplier of 1, the attempts time out after 30, 60 and
		// 120 seconds: a first try plus two retries.
		int socketTimeout = 30000;//30 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsObjRequest.setRetryPolicy(policy);

		MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Only ACTION_SEARCH intents are acted on, and only by showing the query as a toast.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			Utils.showToast(this.getApplicationContext(), query);
		}
	}
	public void shareText(String strMessage) {
		// Opens the system chooser with a plain-text send intent carrying the message.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "shop.example");
		sharingIntent.putExtra(Intent.EXTRA_TEXT,strMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Posts the query and the device's local IP as form fields; each response replaces the
	 * suggestion adapter with one built from that response's products.
	 */
	private void search(String key) {
		String URL_SEARCH = Config.getServerURL()+Config.URL_SEARCH;

		// A new list, so the adapter on screen keeps the products its rows were built from.
		if (mSearchProducts != null) {
			mSearchProducts = new ArrayList<>();
		}

		RequestQueue requestQueue = MySingleton.getInstance(getApplicationContext()).
				getRequestQueue();

		StringRequest stringRequest = new StringRequest(
				Request.Method.POST, URL_SEARCH, new Response.Listener<String>() {

			@Override
			public void onResponse(String strresponse) {

				Log.d(strresponse.toString());

				try {
					// The response must be a JSON object with a products array; any parsing error
					// is swallowed and the previous suggestions stay in place.
					JSONObject response = new JSONObject(strresponse);
					JSONArray jsonArray = response.getJSONArray("products");
					if (mSearchProducts != null) {
						mSearchProducts.clear();
					}
					Log.e("Healthtree-" + response.toString());

					// mSearchProducts now refers to the newly parsed list, and names is built in
					// the same order so row i pairs name i with product i.
					mSearchProducts = Product.parseSearch(jsonArray);

					List<String> names = new ArrayList<String>();
					for (int i = 0; i < mSearchProducts.size(); i++)
					{
						names.add(mSearchProducts.get(i).getName());
					}

					// The same lists go to the cursor and to the adapter, so a later refilter
					// rebuilds the same rows.
					searchView.setSuggestionsAdapter(new SearchableCursorAdapter(getApplicationContext(), getCursorByQuery(names, "", mSearchProducts), names, mSearchProducts));

				} catch (Exception e) {
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("" + error.getMessage() + ","
						+ error.toString());
			}

		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// getParams runs when Volley builds the request body, using the key captured from
				// this call.
				params.put("q", key);
				params.put("ip_addr", Utils.getLocalIpAddress());
				return params;
			}
		};

		// No tag is set on this request, so the cancelAll in onDestroy does not cancel searches.
		MySingleton.getInstance(getApplicationContext()).
				getRequestQueue().add(stringRequest);
	}

	private boolean hasRunBefore()
	{
		// getPreferences is private to this activity, so the flag is stored per activity rather
		// than app-wide.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ranBefore = preferences.getBoolean("RanBefore", false);

		if (!ranBefore)
		{
			// first time
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("RanBefore", true);
			editor.commit();
			topLevelLayout.setVisibility(View.VISIBLE);
			// The first touch anywhere on the overlay hides it and consumes the event.
			topLevelLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					topLevelLayout.setVisibility(View.INVISIBLE);
					return true;
				}
			});


		}

		// Returns the value read before the write, so the first run returns false even though true
		// has just been stored.
		return ranBefore;
	}
/**
 * in case of slow or no internet. shows saved home page data
 * @param homePageData
 */
	private void populateHomePage(String homePageData)
	{
		// Mirrors the parse in loadHomePage. Text that isn't a JSON object, or lacks a key, makes
		// the parse throw JSONException, caught below, and any field not yet reached keeps its
		// earlier value.
		try {
			JSONObject response = new JSONObject(homePageData);

			JSONArray jsonArrayBestSelling = response.getJSONArray("best_seller");
			JSONArray jsonArrayAllSales = response.getJSONArray("all_sale");
			JSONArray jsonArrayFeatured = response.getJSONArray("featured");
			JSONArray jsonArrayMaxDiscounted = response.getJSONArray("max_discount");
			JSONArray jsonArrayCategories = response.getJSONArray("categories");

			HomeActivity.this.parseBanners(response.getJSONObject("banners"));

			mBestSellers = Product.parseJSON(jsonArrayBestSelling);
			mAllSale = Product.parseJSON(jsonArrayAllSales);
			mFeatured = Product.parseJSON(jsonArrayFeatured);
			mMaxDiscounted = Product.parseJSON(jsonArrayMaxDiscounted);
			mCategories = Category.parseJSON(jsonArrayCategories);

			// The drawer lists the saved categories too.
			adapter = new ExpandableDrawerAdapter(HomeActivity.this, mCategories);
			leftDrawerList.setAdapter(adapter);
			leftDrawerList.setOnGroupExpandListener(HomeActivity.this);
		} catch (JSONException e)
		{
			Log.e(e.getMessage());
		}
	}

	private void showOrderTrackingDialog()
	{
		// No title bar and a transparent window, so only the layout's own background shows.
		final Dialog dialog = new Dialog(HomeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_track_order);

		TextView actionCancel = (TextView) dialog.findViewById(R.id.actionCancel);
		TextView actionSet = (TextView) dialog.findViewById(R.id.actionSet);

		actionCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		actionSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are captured as final so getParams reads their text when the request
				// body is built.
				final EditText txtOrderNumber = (EditText) dialog.findViewById(R.id.txtOrderNumber);
				final EditText txtContactNumber = (EditText) dialog.findViewById(R.id.txtContactNumber);

				String URL_TRACK_ORDER = Config.getServerURL() + Config.URL_TRACK_ORDER;

				// The form dialog is dismissed and a progress dialog takes its place; the
				// progressDialog field is shared with loadHomePage, and both callbacks dismiss it
				// only if it is still showing.
				progressDialog = ProgressDialog.show(HomeActivity.this, null, null);
				progressDialog.setContentView(R.layout.progress);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.dismiss();

				final RequestQueue requestQueue = MySingleton.getInstance(getApplicationContext()).
						getRequestQueue();

				StringRequest stringRequest = new StringRequest(
						Request.Method.POST, URL_TRACK_ORDER, new Response.Listener<String>() {

						@Override
						public void onResponse(String response)
						{
							if (progressDialog != null && progressDialog.isShowing())
							{
								progressDialog.dismiss();
							}

							Log.d(response.toString());

							try
							{
								JSONObject jsonObject = new JSONObject(response);
								String status_code = jsonObject.getString("status_code");
								boolean success = jsonObject.getBoolean("success");

								// Success and failure both forward the server's message as HTML to
								// OrderTrackActivity; a response without a message opens nothing,
								// and a missing status_code or success key throws and is caught.
								if (success) {
									if (jsonObject.has("message")) {
										String html = jsonObject.getString("message");
										Intent intent = new Intent(HomeActivity.this, OrderTrackActivity.class);
										intent.putExtra("html", html);
										startActivity(intent);
									}
								}
								else {
									if (jsonObject.has("message")) {
										String html = jsonObject.getString("message");
										Intent intent = new Intent(HomeActivity.this, OrderTrackActivity.class);
										intent.putExtra("html", html);
										startActivity(intent);
									}
								}
							}
							catch (Exception e)
							{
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

						// Shown only when the request itself fails after its retry.
						Utils.showToast(HomeActivity.this, "Could not Track order. Please Retry!!");
					}

				}) {

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("order_digits", txtOrderNumber.getText().toString());
						params.put("contact", txtContactNumber.getText().toString());
						return params;
					}
				};

				// One retry: the first attempt times out after 30 seconds and the retry after 60,
				// with the default multiplier.
				int socketTimeout = 30000;//30 seconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
						1,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				stringRequest.setRetryPolicy(policy);

				MySingleton.getInstance(getApplicationContext()).
						addToRequestQueue(stringRequest);
			}
		});

		dialog.show();
	}

	/**
	 * Builds a titleless dialog that touches outside it do not close.
	 */
	public void slowConnection() {
		Log.e("error", "Slow connection");

		Dialog dialog = new Dialog(HomeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_slowinternet);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	/**
	 * Sorts the list in place by stock state only. Collections.sort is stable, so each group keeps
	 * the server's order: [A out, B in, C out, D in] becomes [B, D, A, C].
	 */
	public void compare(ArrayList<Product> productArrayList)
	{
		Collections.sort(productArrayList, new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				// out-of-stock products are sorted after the ones in stock
				boolean lhsOutOfStock = lhs.ismOutOfStock();
				boolean rhsOutOfStock = rhs.ismOutOfStock();

				if (lhsOutOfStock != rhsOutOfStock)
				{
					if (lhsOutOfStock) return 1;
					else if (!lhsOutOfStock) return -1;
				}

				// Equal stock states compare as 0, which keeps their original relative order.
				return 0;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancels requests tagged Products, which is the home-page load, so its callbacks are not
		// delivered after the activity is destroyed.
		RequestQueue queue = MySingleton.getInstance(this).getRequestQueue();

		queue.cancelAll("Products");
		super.onDestroy();
	}
}
