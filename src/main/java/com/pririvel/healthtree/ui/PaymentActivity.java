package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.fragment.FragmentCod;

/**
 * Payment step of checkout: cash on delivery through FragmentCod, which reads the "finalTotal"
 * extra from this activity's intent.
 */
public class PaymentActivity extends AppCompatActivity {

	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Payment");
			setSupportActionBar(toolbar);
		}
		// These calls assume an action bar exists; when the layout has no tool_bar, the theme has
		// to provide one.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.paymentContainer, new FragmentCod()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen, so the one below it on the back stack shows again.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
