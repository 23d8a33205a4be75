/*
 * Shows the shopping cart stored in the local CartItem database as one card per item. It keeps the
 * subtotal, shipping, coupon-discount and wallet-points rows in step with that cart, and sends
 * each cart change to the server as a Volley POST request. onCreate queues a shipping-charge
 * fetch, binds the views, fills the rows, then replays any coupon or points saved in preferences.
 * Most server replies end by redrawing totals through calculateTotal, removeCoupon or
 * applyPointsMethod. Preferences carry shared state between these calls: freeshipping,
 * shippingcharges, couponApplied, couponCode, pointsApplied, current_wallet, totalPointsApplied
 * and cartTotalPoints, plus the accesstoken or cartid sent as the request token.
 */
package com.pririvel.healthtree.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the points apply row; populatePoints attaches it and
 * the locking paths detach it.
 */
public class ShoppingCartActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Shipping added to the net amount. The total routines set it to the stored charge when the
	 * cart total is above zero and below freeshipping, and to zero otherwise.
	 */
	double shippingCharges = 0;
	/**
	 * Value of the "fetch" intent extra; only "1" makes initView request the server cart.
	 */
	String fetch = "0";
	/**
	 * Running totals from populateItems: grossTotal is the sum of item amounts rounded to two
	 * places and netTotal adds shippingCharges. fetchShippingCharges compares grossTotal with the
	 * free-shipping amount.
	 */
	double grossTotal = 0, tax = 0, netTotal = 0;
	public boolean isCouponApplied;
	/**
	 * Coupon code from the coupondata of the last checkCoupon reply; it is re-sent after quantity
	 * changes and removals and passed on at checkout.
	 */
	public String appliedCouponCode;
	/**
	 * Raw text of the last coupon reply, forwarded as "sendInfo" at checkout while a coupon is
	 * shown as applied.
	 */
	String sendCouponInfo;
	Toolbar toolbar;
	LinearLayout shopingnull;
	LinearLayout linearCart;
	TextView lblGrossTotal, lblShippingCharges, lblNetAmount, lblCouponsValue, lblCoupons, appliedLblCouponvalue, lblPoints, lblPointsValue, availableAmt, randomMessage, applyRemovePoints;
	Button cmdCheckOut;
	CardView cardDeliveryOptions, cardCouponOptions, appliedCardCouponOptions, secondview, applyPoints;
	EditText lblApplyPoints;
	LinearLayout applyLayout;
	ProgressDialog progressDialog;
	ScrollView scrollView;
	ImageLoader mImageLoader;
	RelativeLayout relateShop;
	ScrollView scrollShop;
	ImageView editCouponView;
	/**
	 * Items read from the local database; row handlers capture positions in this list, and
	 * updateQty and updateTotal sum over it.
	 */
	List<CartItem> cartItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shopping_cart);

		// The shipping request is only queued here; Volley delivers its reply later on the main
		// thread, after initView has bound the labels it writes.
		fetchShippingCharges();
		initView();
		// Rows must exist before the coupon and points replays below, because those read the cart
		// total and write the total labels.
		populateItems();
		// A saved coupon is re-checked with "1", which sends fake=1 and skips rewriting the coupon
		// preferences and locking the points row.
		if (Utils.readBooleanPreference(getApplicationContext(), "couponApplied")) {
			checkCoupon(Utils.readStrPreference(getApplicationContext(), "couponCode"), "1");
		}
		// The saved amount goes back into the input first because validatePoints parses that
		// field; the wallet is not charged again because pointsApplied is already true.
		if (Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
			lblApplyPoints.setText(Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));
			validatePoints();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem itemRefresh = menu.findItem(R.id.action_refresh);
		MenuItem itemEmpty = menu.findItem(R.id.action_empty_cart);

		// The database is read each time the menu is prepared, so item visibility follows the
		// current item count; the handle is closed before returning.
		CartItem newcartItem = new CartItem(getApplicationContext());
		newcartItem.open();
		cartItems = newcartItem.getAllCartItems(getApplicationContext());
		if (Utils.isLogged(getApplicationContext())) {
			itemRefresh.setVisible(true);
		} else {
			itemRefresh.setVisible(false);
		}
		// Refresh needs a logged-in session, and Empty also needs at least one stored item.
		if (Utils.isLogged(getApplicationContext()) && newcartItem.getAllCartItems(getApplicationContext()).size() != 0) {
			itemEmpty.setVisible(true);
		} else {
			itemEmpty.setVisible(false);
		}
		newcartItem.close();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_category_listing, menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics errors are printed and ignored, so a failure there does not stop the screen
		// from starting.
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		else if (id == R.id.action_refresh) {
			fetchCart();
			return true;
		}

		else if (id == R.id.action_empty_cart) {
			emptyCart();
			// The menu is invalidated at once. emptyCart only shows a dialog, so its handlers
			// invalidate again after the user answers.
			invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Binds every view and hides the totals, coupon and checkout widgets until populateItems adds
	 * a row. It also wires the coupon-edit, delivery, coupon and checkout listeners.
	 */
	private void initView() {
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Shopping Cart");
			setSupportActionBar(toolbar);
		}

		// These calls need the tool_bar view in the layout, since setSupportActionBar is only
		// called when that view is found.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		scrollView = (ScrollView) findViewById(R.id.scrollShopactivity);

		linearCart = (LinearLayout) findViewById(R.id.layoutCart);

		applyLayout = (LinearLayout) findViewById(R.id.lblApply);

		relateShop = (RelativeLayout)findViewById(R.id.relativeShop);
		scrollShop = (ScrollView) findViewById(R.id.scrollShopactivity);
		shopingnull = (LinearLayout) findViewById(R.id.shoppingNull);
		// The empty-cart view starts visible; populateItems hides it once it adds a row.
		shopingnull.setVisibility(View.VISIBLE);

		mImageLoader = MySingleton.getInstance(getApplicationContext()).getImageLoader();

		lblGrossTotal = (TextView) findViewById(R.id.lblSubtotal);
		lblCouponsValue = (TextView) findViewById(R.id.lblCouponsValue);
		lblCoupons = (TextView) findViewById(R.id.lblCoupons);
		lblNetAmount = (TextView) findViewById(R.id.lblTotal);
		lblShippingCharges = (TextView) findViewById(R.id.lblShippingCharges);
		lblPoints = (TextView) findViewById(R.id.lblPoints);
		lblPointsValue = (TextView) findViewById(R.id.lblPointsValue);
		availableAmt = (TextView) findViewById(R.id.availableAmount);
		lblApplyPoints = (EditText) findViewById(R.id.applyPointsHere);
		appliedLblCouponvalue = (TextView) findViewById(R.id.appliedLblCouponvalue);
		randomMessage = (TextView) findViewById(R.id.randomMessage);
		editCouponView = (ImageView) findViewById(R.id.editCouponView);
		applyRemovePoints = (TextView) findViewById(R.id.textApplyRemove);
		// The coupon and points rows in the totals stay hidden until checkCoupon or
		// applyPointsMethod fills them.
		lblCoupons.setVisibility(View.GONE);
		lblCouponsValue.setVisibility(View.GONE);
		lblPoints.setVisibility(View.GONE);
		lblPointsValue.setVisibility(View.GONE);

		cardDeliveryOptions = (CardView) findViewById(R.id.cardDeliveryOptions);
		cardCouponOptions = (CardView) findViewById(R.id.cardCouponOptions);
		appliedCardCouponOptions = (CardView) findViewById(R.id.appliedCardCouponOptions);
		secondview = (CardView) findViewById(R.id.secondView);
		applyPoints = (CardView) findViewById(R.id.applyPoints);

		// INVISIBLE, unlike GONE, keeps the space of these cards in the layout while the cart is
		// empty.
		cardDeliveryOptions.setVisibility(CardView.INVISIBLE);
		cardCouponOptions.setVisibility(CardView.INVISIBLE);
		appliedCardCouponOptions.setVisibility(CardView.INVISIBLE);
		secondview.setVisibility(CardView.INVISIBLE);

		cmdCheckOut = (Button) findViewById(R.id.cmdCheckOut);
		cmdCheckOut.setVisibility(View.INVISIBLE);

		scrollShop.setVisibility(View.INVISIBLE);
		applyPoints.setVisibility(View.INVISIBLE);

		// The edit icon on the applied-coupon card drops the coupon locally through removeCoupon;
		// no server call is made.
		editCouponView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeCoupon();
			}
		});

		cmdCheckOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Guests go to LoginGuest and logged-in users to ShipAddress. In both cases the
				// coupon code and raw reply are attached only while the applied-coupon card is
				// visible.
				if (!Utils.readBooleanPreference(ShoppingCartActivity.this, "isLogged")) {
					Intent intent = new Intent(ShoppingCartActivity.this, LoginGuest.class);
					if (appliedCardCouponOptions.getVisibility() == View.VISIBLE) {
						intent.putExtra("passCouponValue", appliedCouponCode);
						intent.putExtra("sendInfo", sendCouponInfo);

					}
					startActivity(intent);
				} else {

					Intent intent = new Intent(ShoppingCartActivity.this, ShipAddress.class);
					if (appliedCardCouponOptions.getVisibility() == View.VISIBLE){
						intent.putExtra("passCouponValue", appliedCouponCode);
						intent.putExtra("sendInfo", sendCouponInfo);
					}
					startActivity(intent);
				}
			}
		});


		cardDeliveryOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkPincode();
			}
		});
		cardCouponOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyCoupon();
			}
		});

		// When the extra is absent, getStringExtra returns null and equalsIgnoreCase throws. The
		// empty catch then skips the fetch, so only an explicit "1" reaches fetchCart.
		try {
			fetch = getIntent().getStringExtra("fetch");
			if (fetch.equalsIgnoreCase("1")) {
				fetchCart();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Appends one card per stored item without clearing linearCart, which is why fetchCart clears
	 * it before calling here. It also sets up the points row and all total labels.
	 */
	private void populateItems() {

//		toggle for points section
		if (Utils.isLogged(getApplicationContext())) {
			applyPoints.setVisibility(View.VISIBLE);
			// A coupon applied without points locks the points row through couponPoints; every
			// other logged-in case goes through populatePoints.
			if (Utils.readBooleanPreference(getApplicationContext(), "couponApplied") && !Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
				couponPoints();
			}
			else{
				populatePoints();
			}
		}
		else {
			applyPoints.setVisibility(View.GONE);
		}

		// data keeps the last extra read, which is "change" whenever present; the price lookup
		// further down parses it again.
		String data = "";
		List<String> product_id = new ArrayList<>();
		List<String> change = new ArrayList<>();

		try {
			// ReviewOrder sends "out" (with "change" beside it) or "change" alone, so each is read
			// only when present; without either, both id lists stay empty and no rows are flagged.
			if (getIntent().getStringExtra("out") != null) {
				data = getIntent().getStringExtra("out");
				Log.e("data", "data" + data);
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					product_id.add(jsonArray.getJSONObject(i).getString("id"));
				}
			}
			if (getIntent().getStringExtra("change") != null) {
				try {
					data = getIntent().getStringExtra("change");
					Log.e("data", "data" + data);
					JSONArray jsonArrayChange = new JSONArray(data);
					for (int i = 0; i < jsonArrayChange.length(); i++) {
						change.add(jsonArrayChange.getJSONObject(i).getString("id"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		CartItem cartItem = new CartItem(getApplicationContext());
		cartItem.open();
		cartItems = cartItem.getAllCartItems(getApplicationContext());
		cartItem.close();

		// Totals restart at zero because this method runs again after each fetchCart.
		grossTotal = 0;
		netTotal = 0;
		for (int i = 0; i < cartItems.size(); i++) {
			final int index = i;
			// Each row keeps final copies of its position, card and item, so its popup handlers
			// act on that row only.
			final CardView cardView = (CardView) getLayoutInflater().inflate(R.layout.cart_row, null);
			final CartItem curCartItem = cartItems.get(i);

			cardView.setTag(cartItems.get(i).getId());

			NetworkImageView imgProduct = (NetworkImageView) cardView.findViewById(R.id.imgProduct);
			imgProduct.setImageUrl(cartItems.get(i).getUrl(), mImageLoader);
			final ImageView imgOverflow = (ImageView) cardView.findViewById(R.id.imgOverflow);

			final TextView lblProduct = (TextView) cardView.findViewById(R.id.lblProduct);
			final TextView lblDescription = (TextView) cardView.findViewById(R.id.lblDescription);
			final TextView lblOff = (TextView) cardView.findViewById(R.id.lblOff);
			final TextView lblQty = (TextView) cardView.findViewById(R.id.lblQty);
			final TextView lblAmount = (TextView) cardView.findViewById(R.id.lblAmount);
			final TextView lblTotal = (TextView) cardView.findViewById(R.id.lblTotal);
			final TextView lblChange = (TextView) cardView.findViewById(R.id.lblNew);

			lblProduct.setText(cartItems.get(i).getItemname());
			lblOff.setText(cartItems.get(i).getDiscount() + "% Off");
			lblQty.setText("Qty- " + cartItems.get(i).getQty());
			lblAmount.setText("Rs. " + cartItems.get(i).getMRP());
			// The MRP is struck through, and the selling amount is shown beside it.
			lblAmount.setPaintFlags(lblAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			lblTotal.setText("Rs.  " + cartItems.get(i).getAmount());

			grossTotal = grossTotal + cartItems.get(i).getAmount();

			// A row whose item id matches a "change" entry shows the new price from the same
			// position of the change array. For example, a match at k = 2 reads
			// form1_selling_price from object 2.
			if (change.size() > 0) {
				for (int k = 0; k < change.size(); k++) {
					if (String.valueOf(cartItems.get(i).getItemid()).equals(change.get(k))) {
						lblChange.setVisibility(View.VISIBLE);
						lblTotal.setPaintFlags(lblAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						try {
							JSONArray jsonArray = new JSONArray(data);
							lblChange.setText("Rs. " + jsonArray.getJSONObject(k).get("form1_selling_price"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Out-of-stock matches are applied after price changes, so an id found in both lists
			// ends up showing "Out of stock.".
			if (product_id.size() > 0) {
				for (int k = 0; k < product_id.size(); k++) {
					Log.e("data", "data" + cartItems.get(i).getItemid() + product_id.get(k));
					if (String.valueOf(cartItems.get(i).getItemid()).equals(product_id.get(k))) {
						lblChange.setVisibility(View.VISIBLE);
						lblTotal.setPaintFlags(lblAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						lblChange.setText("Out of stock.");
					}
				}
			}


			imgOverflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Creating the instance of PopupMenu
					PopupMenu popup = new PopupMenu(ShoppingCartActivity.this, imgOverflow);
					//Inflating the Popup using xml file
					popup.getMenuInflater().inflate(R.menu.menu_shopping_cart, popup.getMenu());
					//registering popup with OnMenuItemClickListener
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							int idshop = item.getItemId();

							// Menu item two removes the row through the server; item one opens the
							// quantity dialog.
							if (idshop == R.id.two) {
								executeRemoveAPI(index, cardView, curCartItem, String.valueOf(curCartItem.getItemid()), curCartItem.getDescription());
								Log.i("Deleted - " + curCartItem.getDescription());
							}

							if (idshop == R.id.one) {
								final Dialog dialog = new Dialog(ShoppingCartActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								dialog.setContentView(R.layout.alert_change_quantity);

								TextView btnCancel = (TextView) dialog.findViewById(R.id.actionCancel);
								btnCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								// Add the buttons
								TextView btnok = (TextView) dialog.findViewById(R.id.actionSet);
								// Set up the buttons
								btnok.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										EditText input = (EditText) dialog.findViewById(R.id.changeQuantity);
										// An empty field only closes the dialog, and zero shows
										// quantitychangeAlert instead of updating. Any other
										// number updates the local row, the labels and then the
										// server.
										if (!input.getText().toString().equalsIgnoreCase("")) {

											Integer quantity = Integer.parseInt(input.getText().toString());
											if (quantity == 0) {
												quantitychangeAlert();
											}
											else {

												// The database changes before the request is sent,
												// so calculateTotal or validatePoints, which read
												// the database total, already see the new quantity.
												curCartItem.open();
												curCartItem.updateQuantity(Integer.parseInt(input.getText().toString()));
												curCartItem.close();

												lblQty.setText("Qty- " + input.getText().toString());
												updateQty(lblQty, lblAmount, lblTotal, Integer.parseInt(input.getText().toString()), curCartItem.getRate());
												updateQtyAPI(String.valueOf(curCartItem.getItemid()), Integer.parseInt(input.getText().toString()), curCartItem.getDescription());
											}
										}
										dialog.dismiss();
									}
								});
								dialog.show();
							}
							return true;
						}
					});
					popup.show();
				}
			});

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, not density-independent units.
			lp.setMargins(10, 10, 10, 10);
			cardView.setLayoutParams(lp);

			linearCart.addView(cardView);

			// These cards and the checkout button are shown only inside the loop, so an empty cart
			// keeps the hidden state set by initView.
			cardDeliveryOptions.setVisibility(View.VISIBLE);
			cardCouponOptions.setVisibility(View.VISIBLE);
			appliedCardCouponOptions.setVisibility(View.INVISIBLE);
			secondview.setVisibility(View.VISIBLE);
			cmdCheckOut.setVisibility(View.VISIBLE);
			scrollShop.setVisibility(View.VISIBLE);
			shopingnull.setVisibility(View.INVISIBLE);

		}

		// The "00.00" pattern with US symbols rounds to two decimals with a dot separator, so
		// Double.valueOf can parse it back. For example, 123.456 becomes "123.46", and 5.5 becomes
		// "05.50" and then 5.5 again.
		DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		grossTotal = Double.valueOf(sf.format(grossTotal));
		netTotal = grossTotal + shippingCharges;

		lblGrossTotal.setText("Rs. " + grossTotal);
		lblShippingCharges.setText("Rs. " + shippingCharges);
		lblNetAmount.setText("Rs. " + netTotal);

		// calculateTotal then overwrites the three labels from the database total and the
		// free-shipping rule.
		calculateTotal();
	}

	/**
	 * Redraws one row and the totals after a quantity change. The row total is qty times rate,
	 * e.g. 3 × 49.99 prints 149.97, and the subtotal sums rate times qty over cartItems.
	 */
	private void updateQty(TextView lblQty, TextView lblAmount, TextView lblTotal, int qty, double rate) {
		lblQty.setText("Qty- " + qty);

		DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		lblTotal.setText(sf.format(qty * rate));

		double total = 0.00;
		for (int i = 0; i < cartItems.size(); i++) {
			double itemQty = cartItems.get(i).getQty();
			total = total + (cartItems.get(i).getRate() * itemQty);
		}

		// For a moment the net label equals the subtotal without shipping. validatePoints replaces
		// it when pointsApplied is set, and calculateTotal replaces it otherwise.
		total = Double.valueOf(sf.format(total));
		lblGrossTotal.setText("Rs. " + total);
		lblNetAmount.setText("Rs. " + total);
		if (Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
			validatePoints();
		}
		else{
			calculateTotal();
		}
	}

	/**
	 * Same summation as updateQty without touching a row; it runs after a removal has taken the
	 * item out of cartItems.
	 */
	private void updateTotal() {
		DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		double total = 0.00;
		for (int i = 0; i < cartItems.size(); i++) {
			double itemQty = cartItems.get(i).getQty();
			total = total + (cartItems.get(i).getRate() * itemQty);
		}
		total = Double.valueOf(sf.format(total));
		lblGrossTotal.setText("Rs. " + total);
		lblNetAmount.setText("Rs. " + total);
		calculateTotal();
	}


	/**
	 * Posts the item id and its product_type, taken from the item's description. Only on a "200"
	 * status does it delete the item locally, re-run the coupon and points checks and remove the
	 * card. index is the row's position when the cards were built.
	 */
	private void executeRemoveAPI(final int index, final CardView cardView, final CartItem curCartItem, final String id, final String type) {
		String URL_REMOVE_FROM_CART = Config.getServerURL() + Config.URL_REMOVE_FROM_CART;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_REMOVE_FROM_CART,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String strresponse) {
						Log.d(strresponse.toString());
						try {
							JSONObject response = new JSONObject(strresponse);
							String apiresponse = response.getString("status_code");
							if (apiresponse.equalsIgnoreCase("200")) {
								// Remove the item from the local database
								curCartItem.open();
								curCartItem.deleteCartItem(curCartItem);
								// The empty-state view is shown and the cart id cleared once the
								// local database has no items left, independent of the in-memory
								// list.
								if (curCartItem.getAllCartItems(getApplicationContext()).size() == 0) {
									// Clearing cartid once the database is empty means later guest
									// requests go without a cart id.
									Utils.writePreference(getApplicationContext(), "cartid", "");
									shopingnull.setVisibility(View.VISIBLE);
									scrollView.setVisibility(View.GONE);
									cmdCheckOut.setVisibility(View.GONE);
								}
								// After earlier removals, a captured position can point past the
								// end of the list. Catching the exception lets the total refresh
								// and card removal below still run.
								try {
									cartItems.remove(index);
									// A coupon still shown as applied is re-checked with "1"
									// against the smaller cart.
									if(appliedCardCouponOptions.getVisibility() == View.VISIBLE)
									{
										checkCoupon(appliedCouponCode, "1");
									}
									// Only applied points are re-checked: validatePoints reads the
									// points field, and a blank one throws past the updates below.
									if (Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) validatePoints();
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
								updateTotal();
								curCartItem.close();
								linearCart.removeView(cardView);
								Utils.showToast(getApplicationContext(), "Cart Updated Succesfully!");
							}
						} catch (Exception e) {

						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(error.getMessage() + "," + error.toString());
					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Logged-in users send accesstoken as the token; otherwise the guest cartid is
				// sent.
				if (Utils.readBooleanPreference(getApplicationContext(), "isLogged")) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
				} else if (cartItems.size() >= 0) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
				}
				params.put("id", id);
				params.put("product_type", type);
				return params;
			}
		};

		//adding the string request to request queue
		MySingleton.getInstance(ShoppingCartActivity.this).addToRequestQueue(stringRequest);
	}


	/**
	 * Reuses the add-to-cart endpoint with update=1 to set the server quantity. The caller has
	 * already changed the local database and labels, and a failed reply is only logged.
	 */
	private void updateQtyAPI(final String id, final int Qty, final String productType) {
		String URL_ADD_TO_CART = Config.getServerURL() + Config.URL_ADD_TO_CART;

		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_ADD_TO_CART,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String strresponse) {
						Log.e("add cart", "add" + strresponse.toString());
						try {
							JSONObject response = new JSONObject(strresponse);
							String apiresponse = response.getString("status_code");
							// On "200", a coupon still shown as applied is validated again, since
							// its discount is checked against the new cart value.
							if (apiresponse.equalsIgnoreCase("200")) {
								if(appliedCardCouponOptions.getVisibility() == View.VISIBLE)
								{
									checkCoupon(appliedCouponCode, "1");
								}
								Utils.showToast(getApplicationContext(), "Quantity Updated.");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(error.getMessage() + "," + error.toString());
					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (Utils.isLogged(getApplicationContext())) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
				} else {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
				}
				params.put("id", id);
				params.put("quantity", String.valueOf(Qty));
				params.put("product_type", productType);
				params.put("update", "1");
				Log.e("Cart parameter parameters - ", params.toString());
				return params;
			}
		};

		//adding the string request to request queue
		MySingleton.getInstance(ShoppingCartActivity.this).addToRequestQueue(stringRequest);
	}


	/**
	 * Pulls the server cart, merges it into the local database and rebuilds every row through
	 * populateItems.
	 */
	private void fetchCart() {
		String URL_FETCH_CART = Config.getServerURL() + Config.URL_FETCH_CART;
		//get the instance of Volly Request Queue
		MySingleton.getInstance(getApplicationContext()).getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_CART,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(response.toString());
						try {
							// Existing cards are removed first because populateItems only appends.
							linearCart.removeAllViews();
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArrayCartItems = jsonObject.getJSONArray("cart_items");
							Log.i("Total " + jsonArrayCartItems.length() + " Items Fetched.");
							for (int i = 0; i < jsonArrayCartItems.length(); i++) {
								// Each item has its own try, so a malformed entry is skipped
								// without losing the others.
								try {
									CartItem cartItem = new CartItem(getApplicationContext());
									cartItem.open();
									cartItem.setItemid(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("product")));
									cartItem.setQty(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("quantity")));
									cartItem.setRate(Double.parseDouble(jsonArrayCartItems.getJSONObject(i).getString("item_price")));
									cartItem.setMRP(jsonArrayCartItems.getJSONObject(i).getString("item_mrp"));
									cartItem.setDescription(jsonArrayCartItems.getJSONObject(i).getString("product_type"));
									cartItem.setItemname(jsonArrayCartItems.getJSONObject(i).getString("name"));
									cartItem.setUrl(jsonArrayCartItems.getJSONObject(i).getString("img_url"));
									// The stored amount is quantity times price, e.g. 2 × 120.50
									// gives 241.0.
									cartItem.setAmount(cartItem.getQty()*cartItem.getRate());

									// Items are matched by id and product_type. A new item is
									// inserted, and an existing one keeps the larger of the two
									// quantities, e.g. local 2 and server 3 gives 3.
									List<CartItem> checkItems = cartItem.getProductRecords(getApplicationContext(), String.valueOf(cartItem.getItemid()), cartItem.getDescription());
									if (checkItems.size() == 0) {
										cartItem.insertItem("", getApplicationContext());
									} else {
										checkItems.get(0).open();
										checkItems.get(0).updateQuantity(checkItems.get(0).getQty() > cartItem.getQty() ? checkItems.get(0).getQty() : cartItem.getQty());
										checkItems.get(0).close();
									}
									cartItem.close();
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The rows are rebuilt from the merged database, not from the reply
							// alone, so local-only items still appear.
							populateItems();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(getApplicationContext(), "Login Details Incorrect.Please Retry!");
						VolleyLog.d("Error: " + error.getMessage());
						Log.d(error.getMessage() + "," + error.toString());

					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (Utils.readBooleanPreference(getApplicationContext(), "isLogged")) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
				} else if (cartItems.size() >= 0) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
				}
				String accesstoken = Utils.readStrPreference(getApplicationContext(), "accesstoken");
				Log.e("Cart Token - " + accesstoken);
				return params;
			}
		};
		MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
	}

	/**
	 * The entered pincode is formatted into the URL through String.format and also sent as a form
	 * field. A "response" of "1" means cards and cash on delivery are available.
	 */
	public void checkPincode() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_dialouge);

		TextView btnCancel = (TextView) dialog.findViewById(R.id.actionCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Add the buttons
		TextView btnok = (TextView) dialog.findViewById(R.id.actionOk);
		// Set up the buttons
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final EditText input = (EditText) dialog.findViewById(R.id.userPincode);
				String URL_PINCODE = String.format(Config.getServerURL() + Config.URL_PINCODE, input.getText().toString());
				MySingleton.getInstance(ShoppingCartActivity.this).getRequestQueue();
				StringRequest sr = new StringRequest(Request.Method.POST, URL_PINCODE, new Response.Listener<String>() {
					@Override
					public void onResponse(String strresponse) {
						Log.d(strresponse.toString());
						try {
							JSONObject response = new JSONObject(strresponse);
							String apiresponse = response.getString("response");
							// Either answer closes the dialog; a reply that cannot be parsed
							// leaves it open without a message.
							if(apiresponse.equalsIgnoreCase("1")) {
								Utils.showToast(ShoppingCartActivity.this, "Credit/Debit Card and COD available");
								dialog.dismiss();
							}
							else
							{
								Utils.showToast(ShoppingCartActivity.this, "Service is not available for this Pincode");
								dialog.dismiss();
							}

						} catch (Exception e) {

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(error.getMessage() + "," + error.toString());
					}
				}) {

					@Override
					protected Map<String, String> getParams()
					{
						Map<String, String>  params = new HashMap<String, String>();
						params.put("pincode", input.getText().toString());
						return params;
					}
				};
				MySingleton.getInstance(ShoppingCartActivity.this).addToRequestQueue(sr);
			}
		});
		dialog.show();
	}

	/**
	 * Saves ship_charges and free_ship_amount in preferences, where calculateTotal, checkCoupon,
	 * removeCoupon and applyPointsMethod read them later.
	 */
	private void fetchShippingCharges() {
		String URL_FETCH_SHIPPING_CHARGES = Config.getServerURL() + Config.URL_FETCH_SHIPPING_CHARGES;
		//get the instance of Volly Request Queue
		MySingleton.getInstance(getApplicationContext()).getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_SHIPPING_CHARGES,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(response.toString());
						try {
							JSONObject jsonObject = new JSONObject(response);
							String strShippingCharges = jsonObject.getString("ship_charges");
							String freeShipping = jsonObject.getString("free_ship_amount");
							Utils.writePreference(getApplicationContext(),"shippingcharges", strShippingCharges);
							Utils.writePreference(getApplicationContext(),"freeshipping", freeShipping);

							try {
								// The values are read back from preferences and parsed; a
								// non-numeric value skips this block and leaves the labels as they
								// were.
								strShippingCharges = Utils.readStrPreference(getApplicationContext(), "shippingcharges");
								String freeshipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");

								double freeShip = Double.parseDouble(freeshipping);
								shippingCharges = Double.parseDouble(strShippingCharges);

								// netTotal gets the charge while grossTotal is under the
								// free-shipping amount. The calculateTotal call right after
								// redraws the labels from the database total, e.g. 450 with a
								// threshold of 500 and a charge of 40 shows 490.0.
								if (grossTotal < freeShip) {
									lblShippingCharges.setText(strShippingCharges);
									netTotal = netTotal + Double.parseDouble(strShippingCharges);
								}
								calculateTotal();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(getApplicationContext(), "Login Details Incorrect.Please Retry!");
						Log.e("Shopping", error.getMessage() + "," + error.toString());

					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (Utils.readBooleanPreference(getApplicationContext(), "isLogged")) {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
				} else {
					params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
				}
				return params;
			}
		};
		MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
	}

	/**
	 * Draws subtotal, shipping and net from the database cart total. Shipping applies only above
	 * zero and below freeshipping: with a threshold of 500 and a charge of 40, a total of 450
	 * shows Rs. 40.0 and Rs. 490.0, while 0 or 600 shows Rs. 0.0. If freeshipping does not parse,
	 * shippingCharges keeps its earlier value.
	 */
	private void calculateTotal() {
		double cartTotal = CartItem.GetCartTotal(getApplicationContext());

		String strFreeShipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");

		try {
			double freeShipping = Double.parseDouble(strFreeShipping);
			if(0 < cartTotal && cartTotal < freeShipping)
			{
				shippingCharges = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "shippingcharges"));
			}
			else
			{
				shippingCharges = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		cartTotal = Double.valueOf(sf.format(cartTotal));
		lblShippingCharges.setText("Rs. "+shippingCharges);
		lblGrossTotal.setText("Rs. "+cartTotal);
		lblNetAmount.setText("Rs. "+(shippingCharges + cartTotal));

	}

	/**
	 * Asks for confirmation, then, with a network connection, posts the accesstoken to the
	 * empty-cart endpoint. Local items are cleared only after a "200" reply.
	 */
	private void emptyCart() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartActivity.this);
		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setTitle(getApplicationContext().getResources().getString(R.string.emptycartconfirm))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						CartItem cartItem = new CartItem(getApplicationContext());
						cartItem.open();
						if (Utils.isNetworkAvailable(getApplicationContext())) {
							String token = Utils.readStrPreference(getApplicationContext(), "accesstoken");
							String URL_EMPTY_CART = Config.getServerURL() + Config.URL_EMPTY_CART;
							Map<String, String> params = new HashMap<String, String>();
							params.put("token", token);

							// A progress dialog covers the wait; both the success handler and the
							// error handler dismiss it.
							progressDialog = ProgressDialog.show(ShoppingCartActivity.this, null, null);
							progressDialog.setContentView(R.layout.progress);
							progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							Response.Listener<String> responseListener = new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									try {
										JSONObject jsonObject = new JSONObject(response);
										if (jsonObject.has("status_code") && jsonObject.getString("status_code").equalsIgnoreCase("200")) {
											// After the local clear and the cart-id reset,
											// fetchCart reloads whatever the server still returns
											// and rebuilds the rows.
											CartItem.ClearCart(ShoppingCartActivity.this);
											Log.e("Cartid","null");
											Utils.writePreference(getApplicationContext(), "cartid", "");
											fetchCart();
											shopingnull.setVisibility(View.VISIBLE);
											scrollView.setVisibility(View.GONE);
											cmdCheckOut.setVisibility(View.GONE);
											invalidateOptionsMenu();
											Utils.showToast(ShoppingCartActivity.this, "Your Cart is now empty.");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									Log.e(response);
								}
							};

							Response.ErrorListener responseError = new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									error.printStackTrace();
									Utils.showToast(ShoppingCartActivity.this, "Could not Execute Reorder. Please Retry!!");
								}
							};
							Utils.executePOSTString(ShoppingCartActivity.this, URL_EMPTY_CART, params, responseListener, responseError);
						} else {
							Utils.showToast(getApplicationContext(), "Internet is not Connected!!");
						}
						// These run as soon as the request is queued, before any reply; the
						// success handler invalidates the menu again once the items are gone.
						invalidateOptionsMenu();
						cartItem.close();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Checks couponvalue on the server against the current cart value; on responsecode "1000" it
	 * shows the discount and redraws the net amount. applyCoupon passes "0", which also saves the
	 * coupon in preferences and, for logged-in users, locks the points row. "1" re-checks an
	 * applied coupon, sends fake=1 and leaves preferences alone.
	 */
	public void checkCoupon(final String couponvalue, final String fake) {
		String URL_COUPON = String.format(Config.getServerURL() + Config.URL_COUPON);
		MySingleton.getInstance(this).getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, URL_COUPON, new Response.Listener<String>() {
			@Override
			public void onResponse(String strresponse) {
				Log.e("coupon response - ", strresponse.toString());
				// The raw reply is kept even when the coupon is rejected; checkout forwards it
				// only while the applied-coupon card is visible.
				sendCouponInfo = strresponse;
				try {
					JSONObject response = new JSONObject(strresponse);
					String apiresponse = response.getString("responsecode");
					String Message = response.getString("msg");
					String CouponCode = "";
					String deductedValue = "";
					String Shipping = "";
					if (response.has("coupondata")) {
						JSONObject couponDataObject = response.getJSONObject("coupondata");
						CouponCode = couponDataObject.getString("coupon_code");
						appliedCouponCode = couponDataObject.getString("coupon_code");
					}
					if (response.has("od")) {
						JSONObject odObject = response.getJSONObject("od");
						deductedValue = odObject.getString("deducted_amount");
						Shipping = odObject.getString("shipping");
					}
					double cartTotal = CartItem.GetCartTotal(getApplicationContext());
					// A missing or non-numeric freeshipping preference throws
					// NumberFormatException here; the catch below then skips all display updates
					// for this reply.
					double freeShipping = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "freeshipping"));

					if (apiresponse.equalsIgnoreCase("1000")) {
						cardCouponOptions.setVisibility(View.INVISIBLE);
						appliedCardCouponOptions.setVisibility(View.VISIBLE);
						lblCoupons.setVisibility(View.VISIBLE);
						lblCouponsValue.setVisibility(View.VISIBLE);
						lblCouponsValue.setText("- Rs." + deductedValue);
						appliedLblCouponvalue.setText(CouponCode);
						if (fake == "0") {
							Utils.writePreference(getApplicationContext(), "couponApplied", true);
							Utils.writePreference(getApplicationContext(), "couponCode", CouponCode);
							if(Utils.isLogged(getApplicationContext())) {
								couponPoints();
							}
						}
						// The net amount is the cart total minus the discount, plus the reply's
						// shipping when the discounted total is under freeshipping. For example,
						// 600 with 150 off and a threshold of 500 gives 450, and a shipping of 40
						// makes it Rs. 490.0.
						double Deduct = Double.parseDouble(deductedValue);
						double couponShipping = Double.parseDouble(Shipping);
						cartTotal -= Deduct;
						// With points applied, validatePoints redraws the totals instead, and the
						// coupon message toast is not shown.
						if (Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
							validatePoints();
						}
						else {
							if (cartTotal < freeShipping) {
								cartTotal += couponShipping;
								lblShippingCharges.setText("Rs. " + Shipping);
							}
							DecimalFormat df = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
							cartTotal = Double.valueOf(df.format(cartTotal));
							lblNetAmount.setText("Rs. " + cartTotal);
							Utils.showToast(ShoppingCartActivity.this, Message.toString());
						}

					}
					else {
						// A refused check removes a coupon still shown as applied, so the screen
						// stops showing a discount the server declined.
						if (appliedCardCouponOptions.getVisibility() == View.VISIBLE) {
							removeCoupon();
						}
						Utils.showToast(ShoppingCartActivity.this, Message.toString());
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast(ShoppingCartActivity.this, "Something went wrong..");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				if (Utils.isLogged(getApplicationContext())) {
					params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
				} else {
					params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "cartid"));
				}
				params.put("couponcode", couponvalue);
				double cartTotal;
				// With points applied, the cart value sent is the post-points total saved from the
				// points reply, so the coupon is checked against that lower amount.
				if(Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
					cartTotal = Double.valueOf(Utils.readStrPreference(getApplicationContext(), "cartTotalPoints"));
				}
				else {
					cartTotal = CartItem.GetCartTotal(getApplicationContext());
				}
				params.put("cartvalue", String.valueOf(cartTotal));
				if (fake.equals("1")) {
					params.put("fake", fake);
				}
				Log.e("Coupon parameters - ", params.toString());
				return params;
			}
		};
		MySingleton.getInstance(this).addToRequestQueue(sr);
	}


	/**
	 * Dialog for entering a coupon. An empty field shows a toast and keeps the dialog open; any
	 * other text is checked with "0".
	 */
	public void applyCoupon() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_coupon_dialouge);

		TextView btnCancel = (TextView) dialog.findViewById(R.id.actionCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Add the buttons
		TextView btnok = (TextView) dialog.findViewById(R.id.actionApply);
		// Set up the buttons
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final EditText input = (EditText) dialog.findViewById(R.id.userCoupon);
				if (input.getText().toString().length() == 0) {
					Utils.showToast(getApplicationContext(), "Field can not be empty");
				} else {
					checkCoupon(input.getText().toString(), "0");
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Clears the coupon locally and reopens the points row for logged-in users. It redraws net and
	 * shipping with the same free-shipping rule as calculateTotal, leaves the subtotal label
	 * unchanged and makes no server call.
	 */
	public void removeCoupon() {
		if (Utils.isLogged(getApplicationContext())) {
			populatePoints();
		}
		Utils.writePreference(getApplicationContext(), "couponCode", "");
		Utils.writePreference(getApplicationContext(), "couponApplied", false);
		cardCouponOptions.setVisibility(View.VISIBLE);
		appliedCardCouponOptions.setVisibility(View.INVISIBLE);
		lblCouponsValue.setVisibility(View.GONE);
		lblCoupons.setVisibility(View.GONE);
		double cartTotal = CartItem.GetCartTotal(getApplicationContext());
		String freeshipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");
		String shippingcharges = Utils.readStrPreference(getApplicationContext(), "shippingcharges");
		try {
			double freeShipping = Double.parseDouble(freeshipping);
			if(0 < cartTotal && cartTotal < freeShipping)
			{
				shippingCharges = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "shippingcharges"));
			}
			else
			{
				shippingCharges = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DecimalFormat sf = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		// Rounding happens before shipping is added, e.g. 449.999 becomes 450.0, and a charge of
		// 40 makes it Rs. 490.0.
		cartTotal = Double.valueOf(sf.format(cartTotal));
		cartTotal = cartTotal + shippingCharges;
		lblNetAmount.setText("Rs. "+cartTotal);
		lblShippingCharges.setText("Rs. "+shippingCharges);
	}
	/**
	 * Shown when a quantity of zero is entered; its only button closes it.
	 */
	public void quantitychangeAlert() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.quantity_cahnge_alert);

		// Add the buttons
		TextView btnok = (TextView) dialog.findViewById(R.id.actionOk);
		// Set up the buttons
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Handles the points apply row. With points applied it removes them; otherwise a non-empty
	 * amount goes to validatePoints and an empty one shows a toast. The label text set here is
	 * later replaced by removePoints or, on success, by applyPointsMethod.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lblApply:
				if(Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")){
					applyRemovePoints.setText("REMOVE");
					removePoints();
				}
				else {
					applyRemovePoints.setText("APPLY");
					if (lblApplyPoints.getText().toString() != null && !lblApplyPoints.getText().toString().isEmpty()) {
						validatePoints();
					} else {
						Utils.showToast(getApplicationContext(), "Enter amount to apply Points");
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the applied points to the wallet, e.g. wallet 200 plus applied 100 stores 300.0, and
	 * clears every points preference. totalPointsApplied must hold a number, which validatePoints
	 * writes when points are first applied.
	 */
	public void removePoints() {
		double current = Double.valueOf(Utils.readStrPreference(getApplicationContext(), "current_wallet"));
		double applied = Double.valueOf(Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));
		double newBalance = current + applied;
		Utils.writePreference(getApplicationContext(), "current_wallet", String.valueOf(newBalance));
		Utils.writePreference(getApplicationContext(), "pointsApplied", false);
		Utils.writePreference(getApplicationContext(), "totalPointsApplied", "");
		Utils.writePreference(getApplicationContext(), "cartTotalPoints", "");
		availableAmt.setText("Available amount : Rs " + String.valueOf(newBalance));
		applyRemovePoints.setText("APPLY");
		lblApplyPoints.setText("");
		lblPoints.setVisibility(View.GONE);
		lblPointsValue.setVisibility(View.GONE);
		// The net amount is drawn again without the points.
		calculateTotal();
	}

	/**
	 * Reads the requested amount from the input and checks it against the database cart total and
	 * the saved wallet; only when both checks pass does it ask the server to apply it. An empty or
	 * non-numeric input throws NumberFormatException out of this method.
	 */
	public void validatePoints() {

		final double cartTotal = CartItem.GetCartTotal(getApplicationContext());
		final double pointsApply = Double.valueOf(lblApplyPoints.getText().toString());
		double availablePoints = Double.valueOf(Utils.readStrPreference(getApplicationContext(), "current_wallet"));

		// Example: with cart 500 and wallet 300, an input of 100 passes. An input of 600 reaches
		// the first else branch, and 400 reaches the second.
		if ( cartTotal >= pointsApply && pointsApply <= availablePoints) {
			String URL_POINTS = String.format(Config.getServerURL() + Config.URL_POINTS);
			MySingleton.getInstance(this).getRequestQueue();
			StringRequest sr = new StringRequest(Request.Method.POST, URL_POINTS, new Response.Listener<String>() {
				@Override
				public void onResponse(String strresponse) {
					Log.e("response" + strresponse.toString());
					try {
						JSONObject jsonObject = new JSONObject(strresponse);
						if (jsonObject.getString("status_code").equalsIgnoreCase("200")) {
							double current = Double.valueOf(Utils.readStrPreference(getApplicationContext(), "current_wallet"));
							String points_applied = jsonObject.getString("points_applied");
							double new_wallet = current - Double.valueOf(points_applied);
							// The wallet is charged and the amount saved only when points were not
							// already applied, so a re-check after a quantity or coupon change
							// does not deduct twice. For example, wallet 300 with 100 applied
							// stores 200.0 once.
							if(!Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")) {
								Utils.writePreference(getApplicationContext(), "pointsApplied", true);
								Utils.writePreference(getApplicationContext(), "current_wallet", String.valueOf(new_wallet));
								Utils.writePreference(getApplicationContext(), "totalPointsApplied", String.valueOf(points_applied));
								Utils.writePreference(getApplicationContext(), "cartTotalPoints", jsonObject.getString("cart_total"));
							}
								Utils.showToast(getApplicationContext(), jsonObject.getString("validate_message"));
								double cartTotal = CartItem.GetCartTotal(getApplicationContext());
								lblGrossTotal.setText("Rs. "+String.valueOf(cartTotal));
								// The server's cart_total, already reduced by the points, sets the
								// net amount and the shipping decision in applyPointsMethod.
								applyPointsMethod(jsonObject.getString("cart_total"), points_applied);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Utils.showToast(ShoppingCartActivity.this, "Something went wrong..");
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					// Both token and cart_id carry the accesstoken; guests send neither and only
					// post the cart value and the amount.
					if (Utils.isLogged(getApplicationContext())) {
						params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
						params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
					}
					params.put("cart_value", String.valueOf(CartItem.GetCartTotal(getApplicationContext())));
					params.put("points_applied", lblApplyPoints.getText().toString());

					return params;
				}
			};
			MySingleton.getInstance(this).addToRequestQueue(sr);
		}
		else if(cartTotal <= pointsApply){
			Utils.showToast(this, "Points applied should be greater than cart total");
		}
		else if(pointsApply >= availablePoints){
			Utils.showToast(this, "Points applied exceed your wallet balance");
		}
	}

	/**
	 * Shows the wallet balance and enables the apply row only when the balance is at least
	 * minimum_wallet. Below that, the input gets TYPE_NULL and the row loses its listener. Nothing
	 * changes when current_wallet is empty.
	 */
	public void populatePoints(){
		String currentBalance = Utils.readStrPreference(getApplicationContext(), "current_wallet");
		if (currentBalance != null && !currentBalance.isEmpty()) {
			String minimumBalance = Utils.readStrPreference(getApplicationContext(), "minimum_wallet");

			availableAmt.setText("Available amount: Rs " + currentBalance);
			double current = Double.valueOf(currentBalance);
			double minimum = Double.valueOf(minimumBalance);
			if (current < minimum) {
				// Disable input and the apply action
				lblApplyPoints.setInputType(InputType.TYPE_NULL);
				applyLayout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
				applyLayout.setOnClickListener(null);
				randomMessage.setVisibility(View.VISIBLE);
				randomMessage.setText("Sorry!You don't have enough points");

			}
			else
			{
				lblApplyPoints.setInputType(InputType.TYPE_CLASS_NUMBER);
				randomMessage.setVisibility(View.GONE);
				applyLayout.setBackgroundColor(getResources().getColor(R.color.green));
				applyLayout.setOnClickListener(this);
			}
		}
	}

	/**
	 * Used while a coupon is applied without points: it shows the balance and why points are
	 * blocked. Unlike populatePoints, it leaves the input type as it was.
	 */
	public void couponPoints(){
		String currentBalance = Utils.readStrPreference(getApplicationContext(), "current_wallet");
		availableAmt.setText("Available amount: Rs " + Double.valueOf(currentBalance));
		applyLayout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		// The apply row is greyed and its listener cleared; populatePoints sets it again.
		applyLayout.setOnClickListener(null);
		randomMessage.setVisibility(View.VISIBLE);
		randomMessage.setText("Sorry!You can't apply points after applying coupon");
	}

	/**
	 * Redraws the points row, wallet text and net amount from the points reply. Shipping follows
	 * the calculateTotal rule but is based on cart_total: with a threshold of 500 and a charge of
	 * 40, a cart_total of 450 shows Rs. 490.0, and 0 shows no shipping.
	 */
	public void applyPointsMethod(String cart_total, String points_applied){

		applyRemovePoints.setText("REMOVE");
		availableAmt.setText("Available amount: Rs " + Utils.readStrPreference(getApplicationContext(), "current_wallet"));
		lblApplyPoints.setText(points_applied);
		double cartTotal = Double.valueOf(cart_total);
		String freeshipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");
		// If freeshipping does not parse, shippingCharges keeps the value from the last total
		// routine.
		try {
			double freeShipping = Double.parseDouble(freeshipping);
			if(0 < cartTotal && cartTotal < freeShipping)
			{
				shippingCharges = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "shippingcharges"));
			}
			else
			{
				shippingCharges = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lblPointsValue.setVisibility(View.VISIBLE);
		lblPoints.setVisibility(View.VISIBLE);
		// The deduction is parsed back into a double, so "100" is shown as - Rs.100.0.
		lblPointsValue.setText("- Rs." + Double.valueOf(points_applied));
		DecimalFormat df = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
		cartTotal = Double.valueOf(df.format(cartTotal));
		lblNetAmount.setText("Rs. " + (shippingCharges + cartTotal));
		lblShippingCharges.setText("Rs. " + shippingCharges);

	}

}
