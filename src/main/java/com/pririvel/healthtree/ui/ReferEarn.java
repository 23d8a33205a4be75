/*
 * Reads the stored account name once in onCreate and shows it as the invite code. A tap on the
 * share button wraps that code in an invitation message and passes it to the system share chooser.
 * The toolbar's up arrow closes the screen.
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
 * Refer and earn: shows the user's invite code, the account's user name ("accountname"), which a
 * friend types into sign-up's invite code so the server credits this user's wallet, and shares an
 * invitation carrying it.
 */
public class ReferEarn extends AppCompatActivity {

	Toolbar toolbar;
	TextView lblInviteCode;
	Button cmdShare;
	/**
	 * Captured once in onCreate; both the label and every later share message use this copy.
	 */
	String inviteCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer_earn);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Refer & Earn");
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// readStrPreference gives "" when the key is absent, for example after clearData has
		// removed the user's keys, so the label and the message then carry an empty code.
		inviteCode = Utils.readStrPreference(getApplicationContext(), "accountname");
		lblInviteCode = (TextView) findViewById(R.id.lblInviteCode);
		lblInviteCode.setText(inviteCode);

		cmdShare = (Button) findViewById(R.id.cmdShare);
		cmdShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the field read in onCreate, so a name stored while this screen is open
				// appears only after the activity is created again.
				shareText("Install TheHealthTree app and sign up with my invite code " + inviteCode
						+ " to earn points for your wallet.");
			}
		});
	}

	/**
	 * Any app that accepts text/plain can receive the message; the subject extra is used only by
	 * apps that read it.
	 */
	public void shareText(String strMessage) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invitation to TheHealthTree");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * The home item is the toolbar's up arrow. It finishes this activity and returns to whichever
	 * screen started it; other items get the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
