/*
 * Fills two labels from stored preferences and links a button to OrderHistoryActivity. The name
 * and email are read only once, in onCreate, so a change to those preferences while this screen is
 * open appears only after it is created again. Up simply finishes the activity, returning to
 * whatever screen started it.
 */
package com.pririvel.healthtree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.utils.Utils;

/**
 * The signed-in user's account: the user name and email the logins store ("accountname",
 * "email") and the way to the order history.
 */
public class MyAccount extends AppCompatActivity {

	Toolbar toolbar;
	TextView lblUserName;
	TextView lblEmail;
	Button cmdOrderHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("My Account");
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		lblUserName = (TextView) findViewById(R.id.lblUserName);
		lblEmail = (TextView) findViewById(R.id.lblEmail);
		cmdOrderHistory = (Button) findViewById(R.id.cmdOrderHistory);

		// Values come from the application context, so they are the same preferences the login
		// flows write.
		lblUserName.setText(Utils.readStrPreference(getApplicationContext(), "accountname"));
		lblEmail.setText(Utils.readStrPreference(getApplicationContext(), "email"));

		cmdOrderHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order history opens on top of this screen, which stays on the back stack.
				startActivity(new Intent(MyAccount.this, OrderHistoryActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
