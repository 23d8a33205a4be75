/*
 * Shows the order confirmation once checkout is done: labels are filled from stored preferences
 * (order number, items total, cart count, name) and from the PHONE extra, after which the local
 * cart is emptied. Continue shopping and back both return to HomeActivity with the task cleared
 * down to it, and the share icon offers a fixed message through the chooser. An analytics session
 * is opened in onStart and closed in onStop.
 */
package com.pririvel.healthtree.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.Utils;

import java.util.List;

public class PlacedOrder extends AppCompatActivity {


	private Toolbar toolbar;
	TextView lblPhoneNumber, lblOrderSummary, lblTotal, lblNumItems, lblName,
			lblOrderNumber;
	CartItem cartItem;
	Button cmdContinueShopping;
	ImageView imgShare;

	/**
	 * Set from the cart rows in initView, e.g. rows with amounts 150.0 and 50.5 give numItems 2
	 * and itemsTotal 200.5.
	 */
	int numItems = 0;
	double itemsTotal = 0;
	double shippingCharges = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placed_order);
		initView();

	}

	private void initView() {
		lblPhoneNumber = (TextView) findViewById(R.id.lblPhoneNumber);
		lblOrderSummary = (TextView) findViewById(R.id.lblOrderSummary);
		lblTotal = (TextView) findViewById(R.id.lblTotal);
		lblNumItems = (TextView) findViewById(R.id.lblNumItems);
		lblName = (TextView) findViewById(R.id.lblName);
		lblOrderNumber = (TextView) findViewById(R.id.lblOrderNumber);
		toolbar = (Toolbar) findViewById(R.id.toolbar_placedorder);
		imgShare = (ImageView) findViewById(R.id.imgShare);
		cmdContinueShopping = (Button) findViewById(R.id.cmdContinueShopping);

		Log.e("no", "no" + Utils.readStrPreference(getApplicationContext(), "phone") + getIntent().getStringExtra("PHONE"));
		// The phone label is set only when the PHONE extra is present; otherwise it keeps the
		// layout's text.
		if (getIntent().getStringExtra("PHONE") != null)
			lblPhoneNumber.setText(getIntent().getStringExtra("PHONE"));
		// The ordersummary string resource is used as a format and given the stored order number.
		lblOrderSummary.setText(String.format(
				getApplicationContext().getResources().getString(
						R.string.ordersummary), Utils
						.readStrPreference(getApplicationContext(),
								"ordernumber")));
		// The cart database is opened before reading and closed right after the loop, and the same
		// open-use-close is done again for clearing below.
		cartItem = new CartItem(getApplicationContext());
		cartItem.open();
		List<CartItem> cartItems = cartItem
				.getAllCartItems(getApplicationContext());
		numItems = cartItems.size();
		itemsTotal = 0;

		for (int i = 0; i < cartItems.size(); i++) {
			itemsTotal += cartItems.get(i).getAmount();

		}
		cartItem.close();

		// Total and count come from preference strings saved earlier, not from the cart values
		// just computed.
		lblTotal.setText(Utils.readStrPreference(getApplicationContext(),
				"itemstotal"));
		lblNumItems.setText(Utils.readStrPreference(getApplicationContext(),
				"cartcount"));
		lblName
				.setText(Utils.readStrPreference(getApplicationContext(),
						"name"));
		lblOrderNumber.setText(Utils.readStrPreference(getApplicationContext(),
				"ordernumber"));
		if (toolbar != null) {
			toolbar.setTitle("Thank You");
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
		}

		imgShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String strMessage = "Users Install GreenLeafApp For More Offers";
				shareText(strMessage);

			}
		});

		cmdContinueShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlacedOrder.this, HomeActivity.class);
				// When HomeActivity is already in the task, NEW_TASK with CLEAR_TOP finishes the
				// activities above it, including this screen, so back from home does not return
				// here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		// The cart is cleared only after the totals above have been read. Moving this earlier
		// would make those totals zero.
		CartItem cartItem = new CartItem(getApplicationContext());
		cartItem.open();
		cartItem.clearCart();
		cartItem.close();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, PlacedOrder.class));

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics failures are printed and swallowed so the screen still starts; onStop ends the
		// session this opens.
		try {
			FlurryAgent
					.onStartSession(this, "YOUR_FLURRY_API_KEY");

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		try {

			// end the session for Flurry analytics
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Plain-text share through the chooser, as in OrderHistoryActivity.shareText; the share icon
	 * passes a fixed promotional line.
	 */
	public void shareText(String strMessage) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"GreenLeaf.example");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Back skips super, so it does not return to the previous screen; it goes home the same way as
	 * continue shopping.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(PlacedOrder.this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
