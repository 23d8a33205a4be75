/*
 * Shows the signed-in user's past orders: on create it posts the stored access token to the
 * order-history endpoint and, when the reply's status_code is "200", turns each entry of its
 * orders array into an Order, keeps it in the orders list and appends a row for it to
 * layoutHistory. Each row has a reorder button, which posts the order id and token and then opens
 * the shopping cart, and a detail button, which passes the order's fields to the detail screen. A
 * track-order dialog posts an order number and contact and parses any returned orders into the
 * same list. The three requests share the progressDialog field: each shows it before posting, and
 * its response or error listener dismisses it.
 */
package com.pririvel.healthtree.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.model.Order;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity {
	Toolbar toolbar;
	/**
	 * Shared by all three requests; each listener checks for null and isShowing before dismissing,
	 * so it does nothing when the dialog is already gone.
	 */
	ProgressDialog progressDialog;
	/**
	 * Every order parsed from the history and track replies is appended here; nothing in this
	 * class clears it, so it grows with each reply.
	 */
	ArrayList<Order> orders = new ArrayList<Order>();
	LinearLayout layoutHistory;
	/**
	 * Access token read once in onCreate and sent by fetchOrderHistory; the reorder button reads
	 * its own copy from preferences when clicked.
	 */
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		// A user who is not signed in has no history: the screen closes without asking for it.
		if (!Utils.isLogged(this)) {
			finish();
			return;
		}
		// Must run before fetchOrderHistory, which puts this value in the request as "token".
		token = Utils.readStrPreference(this, "accesstoken");
		layoutHistory = (LinearLayout) findViewById(R.id.layoutHistory);
		// Only the request is started here; the rows are added later by its response listener, not
		// by onCreate.
		fetchOrderHistory();
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Orders History");
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen and returns to my account, which opened it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sends strMessage as plain text through the system chooser, so the user picks the app; the
	 * subject extra is a fixed string.
	 */
	public void shareText(String strMessage) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "GreenLeaf.example");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Builds a borderless dialog with cancel and set actions; set reads the two fields at click
	 * time, so empty fields are sent as empty strings.
	 */
	private void showOrderTrackingDialog() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_track_order);
		TextView actionCancel = (TextView) dialog.findViewById(R.id.actionCancel);
		actionCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView actionSet = (TextView) dialog.findViewById(R.id.actionSet);
		actionSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtOrderNumber = (EditText) dialog.findViewById(R.id.txtOrderNumber);
				EditText txtContactNumber = (EditText) dialog.findViewById(R.id.txtContactNumber);
				// Track request params: order_digits and contact hold the typed text as it is,
				// with no trimming or checks.
				String URL_TRACK_ORDER = Config.getServerURL() + Config.URL_TRACK_ORDER;
				Map<String, String> params = new HashMap<>();

				params.put("order_digits", txtOrderNumber.getText().toString());
				params.put("contact", txtContactNumber.getText().toString());
				// The new progress dialog replaces any earlier reference in the shared field;
				// setContentView swaps in the custom progress layout, and the transparent window
				// background hides the default frame.
				progressDialog = ProgressDialog.show(OrderHistoryActivity.this, null, null);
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
							// A reply is read only when its status_code is "200" (compared as
							// text, ignoring case) and it has an orders array; any other reply
							// leaves orders unchanged and shows nothing to the user.
							if (jsonObject.has("status_code")) {
								if (jsonObject.getString("status_code").equalsIgnoreCase("200")) {
									if (jsonObject.has("orders")) {
										JSONArray jsonArray = jsonObject.getJSONArray("orders");
										Order order;
										JSONObject jsonObjectOrder;
										for (int i = 0; i < jsonArray.length(); i++) {
											order = new Order();
											jsonObjectOrder = jsonArray.getJSONObject(i);
											// Each key is copied only when present, so a missing
											// key leaves that Order field as the Order constructor
											// set it.
											if (jsonObjectOrder.has("date"))
												order.setDate(jsonObjectOrder.getString("date"));
											if (jsonObjectOrder.has("id"))
												order.setId(jsonObjectOrder.getString("id"));
											if (jsonObjectOrder.has("email"))
												order.setEmail(jsonObjectOrder.getString("email"));
											if (jsonObjectOrder.has("phone"))
												order.setPhone(jsonObjectOrder.getString("phone"));
											if (jsonObjectOrder.has("shipping_name"))
												order.setShippingName(jsonObjectOrder.getString("shipping_name"));
											if (jsonObjectOrder.has("shipping_zip"))
												order.setShippingZip(jsonObjectOrder.getString("shipping_zip"));
											if (jsonObjectOrder.has("order_status"))
												order.setOrderStatus(jsonObjectOrder.getString("order_status"));
											if (jsonObjectOrder.has("order_number"))
												order.setOrderNumber(jsonObjectOrder.getString("order_number"));
											if (jsonObjectOrder.has("order_total"))
												order.setOrderTotal(jsonObjectOrder.getString("order_total"));
											if (jsonObjectOrder.has("item_count"))
												order.setItemCount(jsonObjectOrder.getString("item_count"));
											// Orders from this reply go only into the orders list;
											// unlike fetchOrderHistory, no row is added to
											// layoutHistory.
											orders.add(order);
										}
									}
								}
							}
						} catch (JSONException e) {
							// A malformed reply stops the loop at the bad entry; orders parsed
							// before it stay in the list.
							e.printStackTrace();
						}
						Log.e("Order Size-" + orders.size());
						Log.e("Track order response", "response" + response);
					}
				};

				Response.ErrorListener responseError = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						error.printStackTrace();
						Utils.showToast(OrderHistoryActivity.this, "Could not Track order. Please Retry!!");
					}
				};
				Utils.executePOSTString(OrderHistoryActivity.this, URL_TRACK_ORDER, params, responseListener, responseError);
				// The dialog closes as soon as the request is handed off, before any reply, so the
				// progress dialog is the only feedback while waiting.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void fetchOrderHistory() {
		String URL_ORDER_HISTORY = Config.getServerURL() + Config.URL_ORDER_HISTORY;
		Map<String, String> params = new HashMap<>();

		// The history endpoint is given only this token to identify the user.
		params.put("token", token);
		progressDialog = ProgressDialog.show(OrderHistoryActivity.this, null, null);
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
					if (jsonObject.has("status_code")) {
						if (jsonObject.getString("status_code").equalsIgnoreCase("200")) {
							if (jsonObject.has("orders")) {
								JSONArray jsonArray = jsonObject.getJSONArray("orders");
								Order order;
								JSONObject jsonObjectOrder;
								// Rows are appended in the order of the server's array; for
								// example, with three entries whose second is not a JSON object,
								// the first row is added, then getJSONObject throws and the other
								// two are skipped.
								for (int i = 0; i < jsonArray.length(); i++) {
									jsonObjectOrder = jsonArray.getJSONObject(i);
									order = Order.ParseJSON(jsonObjectOrder);
									orders.add(order);
									layoutHistory.addView(populateOrderRow(order));
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("Order Size-" + orders.size());
				Log.e("Track order response", "response" + response);
			}
		};

		Response.ErrorListener responseError = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				error.printStackTrace();
				// Network or server errors only show a toast; no retry is made, and no rows are
				// added.
				Utils.showToast(OrderHistoryActivity.this, "Could not Retrive Order History. Please Retry!!");
			}
		};
		Utils.executePOSTString(this, URL_ORDER_HISTORY, params, responseListener, responseError);

	}

	/**
	 * Inflates one history row for order and wires its buttons; the caller adds the returned view
	 * to layoutHistory. Because it inflates with a null parent, the row root's layout attributes
	 * from XML are not applied, and it gets the LinearLayout's default layout params.
	 */
	private View populateOrderRow(final Order order) {

		View orderView = getLayoutInflater().inflate(R.layout.layout_order_row, null);

		Button cmdReorder = (Button) orderView.findViewById(R.id.cmdReorder);
		ImageButton imgDetail = (ImageButton) orderView.findViewById(R.id.imgDetail);

		TextView lblOrderHeader = (TextView) orderView.findViewById(R.id.lblOrderHeader);

		TextView lblOrderAt = (TextView) orderView.findViewById(R.id.lblOrderAt);
		TextView lblOrderOn = (TextView) orderView.findViewById(R.id.lblOrderOn);
		TextView lblOrderTotal = (TextView) orderView.findViewById(R.id.lblOrderTotal);

		TextView lblFooter = (TextView) orderView.findViewById(R.id.lblOrderFooter);

		// Header and footer both show the order number, e.g. "Order # 1045" and "Detail for Order
		// # 1045"; a null number prints as "null".
		lblOrderHeader.setText(String.format("Order # %s", order.getOrderNumber()));
		lblOrderAt.setText(order.getShippingZip());
		lblOrderOn.setText(order.getDate());
		// The total gets a text prefix, e.g. "450.00" becomes "Rs.450.00"; the value is used as
		// given, without number formatting.
		lblOrderTotal.setText(String.format("Rs.%s", order.getOrderTotal()));
		lblFooter.setText(String.format("Detail for Order # %s", order.getOrderNumber()));
		cmdReorder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The token is read again at click time rather than taken from the field, and is
				// sent with this order's id.
				String token = Utils.readStrPreference(getApplicationContext(), "accesstoken");
				String URL_REORDER = Config.getServerURL() + Config.URL_REORDER;
				Map<String, String> params = new HashMap<>();
				params.put("order_id", order.getId());
				params.put("token", token);
				progressDialog = ProgressDialog.show(OrderHistoryActivity.this, null, null);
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
							if (jsonObject.has("status_code")) {
								// Only status_code "200" opens the cart, with fetch set to "1";
								// any other code gives the user no message.
								if (jsonObject.getString("status_code").equalsIgnoreCase("200")) {
									Intent intent = new Intent(
											OrderHistoryActivity.this,
											ShoppingCartActivity.class);
									intent.putExtra("fetch", "1");
									startActivity(intent);
								}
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
						Utils.showToast(OrderHistoryActivity.this, "Could not Execute Reorder. Please Retry!!");
					}
				};
				Utils.executePOSTString(OrderHistoryActivity.this, URL_REORDER, params, responseListener, responseError);

			}
		});

		// Detail opens OrderDetailActivity with this row's fields as string extras; the shipping
		// name is passed under the key orderaddress.
		imgDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						OrderHistoryActivity.this,
						OrderDetailActivity.class);
				intent.putExtra("orderid", order.getId());
				intent.putExtra("orderno",order.getOrderNumber());
				intent.putExtra("orderaddress", order.getShippingName());
				intent.putExtra("paymentmethod", order.getPaymentMethod());
				intent.putExtra("orderstatus", order.getOrderStatus());
				intent.putExtra("ordertotal", order.getOrderTotal());
				intent.putExtra("orderdate", order.getDate());
				intent.putExtra("paymentmethod", order.getPaymentMethod());
				intent.putExtra("orderstatus", order.getOrderStatus());
				startActivity(intent);
			}
		});
		return orderView;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// rebuild the options menu
		invalidateOptionsMenu();
	}
}
