/*
 * Runs a product search against the server and shows the results, either as a product grid or as
 * search suggestions. onCreate reads the "query" extra and, if the network is up, sends a detail
 * search whose parsed products fill the RecyclerView. Each keystroke in the toolbar SearchView
 * sends a non-detail search, and its results become a cursor of names and product ids behind the
 * suggestion list. Tapping a suggestion opens ProductDetailsActivity with that product's id. The
 * two floating buttons switch the grid and the list through recyclerState, and the options menu
 * depends on login state and the cart count.
 */
package com.pririvel.healthtree.ui;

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
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.CategoryAdapter;
import com.pririvel.healthtree.adapters.CategoryHorizontalAdapter;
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

public class SearchResultsActivity extends AppCompatActivity {
	String mCategory = "";
	String mTitle = "Products Search";
	String mId = "";

	String mType = "";
	RecyclerView recyclerView;
	SearchView searchView;
	ArrayList<Product> products;
	CategoryAdapter categoryAdapter;
	FloatingActionButton switchOrientation;
	FloatingActionButton switchOrientationsec;
	/**
	 * 0 means the two-column grid and 1 the single-column list; it decides which floating button
	 * is visible.
	 */
	int recyclerState = 0;
	Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_listing);
		// Read before initView so the first search can use it; with no network, no request is sent
		// and the list stays empty.
		mQueryText = getIntent().getStringExtra("query");

		initView();
		if (Utils.isNetworkAvailable(getApplicationContext())) {
			search(mQueryText, true);
		} else {
			Utils.showToast(getApplicationContext(), "Internet is not Connected.");
		}
	}

	/**
	 * Runs on every menu preparation, so item visibility follows the current login state and the
	 * SearchView gets its listener again each time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem register = menu.findItem(R.id.action_login);
		MenuItem logout = menu.findItem(R.id.action_logout);
		MenuItem myWallet = menu.findItem(R.id.action_mywallet);
		MenuItem myRefer = menu.findItem(R.id.action_referearn);
		if (Utils.isLogged(getApplicationContext())) {
			register.setVisible(false);
			logout.setVisible(true);
			myWallet.setVisible(true);
			myRefer.setVisible(true);
		} else {
			register.setVisible(true);
			logout.setVisible(false);
			myWallet.setVisible(false);
			myRefer.setVisible(false);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setGravity(Gravity.RIGHT);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setQueryHint(Html.fromHtml("<font color = #ECEFF1>" + "Search Products" + "</font>"));
		searchView.setQueryHint("Enter Product Name");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Returning false from both callbacks leaves the SearchView's own handling to run
			// after this code.
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query, true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every text change sends its own request, without a progress dialog, and each
				// response replaces the suggestion adapter.
				search(newText, false);
				return false;
			}
		});

		return true;
	}


	/**
	 * key becomes the "q" parameter. With detail true, a progress dialog is shown and the response
	 * fills the RecyclerView; with detail false, the response only feeds the SearchView
	 * suggestions.
	 */
	private void search(final String key, final boolean detail) {
		String URL_SEARCH = Config.getServerURL() + Config.URL_SEARCH;
		if (detail) {
			// The dialog takes its content from R.layout.progress, and a transparent window
			// background makes only that layout visible.
			progressDialog = ProgressDialog.show(SearchResultsActivity.this, null, null);
			progressDialog.setContentView(R.layout.progress);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		}
		// Old results are dropped before the request goes out, so suggestions never mix entries
		// from an earlier query; a new list, so the adapter on screen keeps its own.
		if (mSearchProducts != null) {
			mSearchProducts = new ArrayList<>();
		}
		MySingleton.getInstance(getApplicationContext()).getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_SEARCH,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String strresponse) {
						// A non-detail request creates no dialog, so this also closes one still
						// open from an earlier detail search.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Log.d(strresponse.toString());
						try {

							// The body must be a JSON object holding a "products" array. Otherwise
							// the outer catch ends handling and nothing on screen changes.
							final JSONObject response = new JSONObject(strresponse);
							final JSONArray jsonArray = response.getJSONArray("products");
							if (mSearchProducts != null) {
								mSearchProducts.clear();
							}
							Log.e("Healthtree-" + response.toString());
							// names is built from this list in the same order, so names.get(i) and
							// mSearchProducts.get(i) describe the same product, and the cursor
							// relies on this.
							mSearchProducts = Product.parseSearch(jsonArray);
							List<String> names = new ArrayList<String>();
							for (int i = 0; i < mSearchProducts.size(); i++) {
								names.add(mSearchProducts.get(i).getName());
							}
							if (!detail) {
								// The constraint is empty here, and each name in names gets one
								// row paired with its product id.
								searchView.setSuggestionsAdapter(new SearchableCursorAdapter(
										getApplicationContext(),
										getCursorByQuery(names, "", mSearchProducts),
										names, mSearchProducts));
							} else {
								Log.d(strresponse.toString());
								try {
									// The same array is parsed again into products, which
									// switchRecycler also reads when the layout is toggled later.
									products = Product.parseJSON(jsonArray);

									Log.e("Products List Size for " + mCategory + "- " + products.size());
									// Submitted results always reset to the two-column grid,
									// whatever layout the toggle buttons last chose; the state and
									// the buttons follow.
									GridLayoutManager mLayoutManager = new GridLayoutManager(SearchResultsActivity.this, 2);
									mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
									recyclerView.setLayoutManager(mLayoutManager);
									CategoryAdapter mAdapter = new CategoryAdapter(SearchResultsActivity.this, products);
									recyclerView.setAdapter(mAdapter);
									recyclerState = 0;
									switchOrientation.setVisibility(View.VISIBLE);
									switchOrientationsec.setVisibility(View.INVISIBLE);
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								} catch (Exception ex) {

								}
							}
						} catch (Exception ex) {
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// On a network or server error, the dialog is closed and the current list
						// and suggestions stay as they were.
						Log.d(error.getMessage() + "," + error.toString());
					}
				}
		) {
			// Volley sends these as the form body of the POST. "detail" is present only for detail
			// searches and is absent, not "false", otherwise.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("q", key);
				if (detail) {
					params.put("detail", "true");
				}
				params.put("ip_addr", Utils.getLocalIpAddress());
				return params;
			}
		};

		MySingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
	}


	/**
	 * Forces the menu to be rebuilt, so the cart count and login-dependent items are current after
	 * returning from another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}

	/**
	 * The badge shows the number of rows from getAllCartItems and is hidden when that number is
	 * zero. The cart layout opens ShoppingCartActivity when tapped.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		View cartActionView = menu.findItem(R.id.action_cart).getActionView();
		TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);
		CartItem cartItem = new CartItem(getApplicationContext());
		// The CartItem store is opened before the count is read and closed once the click listener
		// is set.
		cartItem.open();
		notifCount.setText(String.valueOf(cartItem.getAllCartItems(getApplicationContext()).size()));
		if (cartItem.getAllCartItems(getApplicationContext()).size() == 0) {
			notifCount.setVisibility(View.GONE);
		}
		RelativeLayout layoutCart = (RelativeLayout) cartActionView.findViewById(R.id.layoutCart);
		layoutCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchResultsActivity.this, ShoppingCartActivity.class);
				startActivity(intent);
			}
		});
		cartItem.close();
		return true;
	}
	/**
	 * Starts an analytics session that onStop ends, so every visible period gives one session.
	 */
	@Override
	protected void onStart() {
		super.onStart( );
		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
	}

	@Override
	public void onStop() {
		super.onStop( );
		FlurryAgent.onEndSession( this );
	}

	/**
	 * The blog item is handled alone. Every other id goes through the checks below, and only
	 * action_cart returns true without asking super, so for example action_login starts its screen
	 * and then returns whatever super gives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.action_blog) {
			Intent intent = new Intent(this, BlogItemListActivity.class);
			startActivity(intent);
		} else {
			if (id == R.id.action_login) {
				Intent intent = new Intent(this, LoginSignup.class);
				startActivity(intent);
			}
			if (id == R.id.action_logout) {
				Utils.clearData(getApplicationContext());

			}
			if (id == R.id.action_contact_us) {
				Intent intent = new Intent(this, ContactUsActivity.class);
				startActivity(intent);
			}
			if (id == R.id.action_share_app) {
				String strMessage = "Users Install TheHealthTreeApp For More Offers";

				shareText(strMessage);
			}
			if (id == R.id.action_mywallet) {
				Intent intent = new Intent(this, MyWallet.class);
				startActivity(intent);
			}
			if (id == R.id.action_referearn) {
				Intent intent = new Intent(this, ReferEarn.class);
				startActivity(intent);
			}
			if (id == R.id.action_rate_app) {

				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pririvel.healthtree")));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This else pairs only with the cart check, so the actions above still reach
			// super.onOptionsItemSelected.
			if (id == R.id.action_cart) {
				Intent intent = new Intent(this, ShoppingCartActivity.class);
				startActivity(intent);
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;

	}

	/**
	 * Sends strMessage as plain text with a fixed subject through the system chooser, so the user
	 * picks the receiving app.
	 */
	public void shareText(String strMessage) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Add data to the intent, the receiving app will decide
		// what to do with it.
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TheHealthTree.com");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	/**
	 * State 1 shows products as a list with CategoryHorizontalAdapter, and state 0 as a two-column
	 * grid with CategoryAdapter. Either way a new adapter is built over the current products.
	 */
	private void switchRecycler(int state) {
		if (state == 1) {
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(mLayoutManager);
			CategoryHorizontalAdapter mAdapter = new CategoryHorizontalAdapter(this, products);
			recyclerView.setAdapter(mAdapter);
			switchOrientation.setVisibility(View.INVISIBLE);
			switchOrientationsec.setVisibility(View.VISIBLE);
		} else if (state == 0) {
			GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
			mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(mLayoutManager);
			CategoryAdapter mAdapter = new CategoryAdapter(this, products);
			recyclerView.setAdapter(mAdapter);
			switchOrientation.setVisibility(View.VISIBLE);
			switchOrientationsec.setVisibility(View.INVISIBLE);

		}
		// This is stored even for values other than 0 and 1, and those leave the layout and
		// buttons unchanged.
		recyclerState = state;
	}

	/**
	 * Reads the launch extras and binds the views. onCreate calls it before the first search
	 * because the response handler uses recyclerView and both buttons.
	 */
	private void initView() {
		// SETUP RECYCLER VIEW
		recyclerView = (RecyclerView) findViewById(R.id.cardList);
		intent = getIntent();
		mCategory = intent.getStringExtra("category");
		mTitle = intent.getStringExtra("Title");
		mType = intent.getStringExtra("type");
		mId = intent.getStringExtra("id");


		switchOrientation = (FloatingActionButton) findViewById(R.id.switchOrientation);
		switchOrientationsec = (FloatingActionButton) findViewById(R.id.switchOrientationsec);

		// Both buttons share the same toggle, and switchRecycler keeps only one of them visible at
		// a time.
		switchOrientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recyclerState == 0) {
					switchRecycler(1);
				} else {
					switchRecycler(0);
				}
			}
		});
		switchOrientationsec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recyclerState == 0) {
					switchRecycler(1);
				} else {
					switchRecycler(0);
				}
			}
		});

		toolbar = (Toolbar) findViewById(R.id.tool_bar);

		// The toolbar becomes the action bar only when the layout has one. The getSupportActionBar
		// calls below depend on an action bar being present.
		if (toolbar != null) {
			toolbar.setTitle(mTitle);
			setSupportActionBar(toolbar);


		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

	}


	/**
	 * Builds a suggestion cursor with one row per item, pairing each name
	 * with the id of the search product at the same position.
	 */
	Cursor getCursorByQuery(final List<String> fullItems, String constraint) {
		List<String> items = new ArrayList<String>();

		for (String item : fullItems) {
			items.add(item);
		}

		//CONVERT DATA TO A CURSOR
		String[] columns = new String[]{
				"_id",
				"text",//THE COLUMN CONTAINING THE ITEM DISPLAY NAME
				"prodid"//THE COLUMN CONTAINING THE ITEM ID
		};
		// One array is reused for every row, since addRow copies its values into the cursor.
		Object[] rowValues = new Object[]{0, "default", "0"};

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < fullItems.size(); i++) {

			rowValues[0] = i;
			rowValues[1] = fullItems.get(i);
			// This reads the field rather than a parameter, so mSearchProducts needs at least as
			// many entries as fullItems.
			rowValues[2] = mSearchProducts.get(i).getId();
			cursor.addRow(rowValues);

		}

		return cursor;


	}

	/**
	 * Builds one cursor row per entry of fullItems, in order, with columns _id, text and prodid.
	 * The suggestion adapter reads text as column 1 and prodid as column 2.
	 */
	Cursor getCursorByQuery(final List<String> fullItems, String constraint, ArrayList<Product> searchProducts) {
		List<String> items = new ArrayList<String>();

		for (String item : fullItems) {
			items.add(item);
			if (item.toLowerCase(Locale.US).startsWith(constraint.toLowerCase(Locale.US))) {
				items.add(item);
			}
		}

		//CONVERT DATA TO A CURSOR
		String[] columns = new String[]{
				"_id",
				"text",//THE COLUMN CONTAINING THE ITEM DISPLAY NAME
				"prodid"//THE COLUMN CONTAINING THE ITEM ID
		};
		Object[] rowValues = new Object[]{0, "default", "0"};

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < fullItems.size(); i++) {

			// Row i pairs display name i with the id of product i; for example, the third name
			// gets _id 2 and the id of searchProducts.get(2).
			rowValues[0] = i;
			rowValues[1] = fullItems.get(i);
			// If searchProducts has fewer entries than fullItems, the lookup failure is caught and the
			// row is still added.
			try {
				rowValues[2] = searchProducts.get(i).getId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.addRow(rowValues);

		}

		return cursor;


	}

	/**
	 * Shared by all requests. Only detail searches replace it, and any response or error may
	 * dismiss it.
	 */
	ProgressDialog progressDialog;
	String mQueryText;
	/**
	 * Holds the products from the latest search response. It is replaced on each response and
	 * gives the ids behind the suggestion rows.
	 */
	public ArrayList<Product> mSearchProducts;

	//SIMPLE CURSOR ADAPTER USED WITH SEARCH SUGGESTIONS
	class SearchableCursorAdapter extends CursorAdapter implements Filterable {
		/**
		 * Index of the "text" column in cursors built by getCursorByQuery, and prodid sits at
		 * index 2.
		 */
		private static final int COLUMN_DISPLAY_NAME = 1;
		ArrayList<Product> mProducts;
		List<String> mItems;

		/**
		 * mProducts stays null with this constructor.
		 */
		public SearchableCursorAdapter(Context context, Cursor c, List<String> items) {
			super(context, c);
			mItems = items;
		}

		/**
		 * Keeps the name list and product list that runQueryOnBackgroundThread uses to rebuild the
		 * cursor.
		 */
		public SearchableCursorAdapter(Context context, Cursor c, List<String> items, ArrayList<Product> searchProducts) {
			super(context, c);
			mItems = items;
			mProducts = searchProducts;
		}

		/**
		 * The product id from column 2 is stored as the row's tag, and the click handler reads the
		 * tag instead of the cursor, because the cursor will have moved by the time of the click.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.listentry, parent, false);
			LinearLayout layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);
			TextView textView = (TextView) view.findViewById(R.id.name_entry);
			textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
			layoutSearch.setTag(cursor.getString(2));
			layoutSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, a row built from searchProducts.get(2) carries that product's
					// id here and opens its details screen.
					String id = v.getTag().toString();
					Intent intent = new Intent(SearchResultsActivity.this, ProductDetailsActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});

			return view;
		}

		/**
		 * Reused views get a new name and a new tag, so the listener set in newView opens
		 * whichever product the view shows now.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textView = (TextView) view.findViewById(R.id.name_entry);
			textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
			Log.e("bind view", cursor.getString(COLUMN_DISPLAY_NAME) + "-" + cursor.getString(2));
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layoutSearch);
			layout.setTag(cursor.getString(2));
		}

		/**
		 * Turns a suggestion row into its display name, not its product id.
		 */
		@Override
		public String convertToString(Cursor cursor) {

			return cursor.getString(COLUMN_DISPLAY_NAME);
		}

		/**
		 * A FilterQueryProvider set on the adapter takes precedence. Without one, the cursor is
		 * rebuilt from the lists given at construction, and a null constraint is treated as an
		 * empty string.
		 */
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
	 * Set in initView, and it becomes the support action bar only when it is found in the layout.
	 */
	private Toolbar toolbar;
}
