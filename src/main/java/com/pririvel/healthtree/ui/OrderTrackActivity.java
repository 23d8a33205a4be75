package com.pririvel.healthtree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pririvel.healthtree.R;

/**
 * Shows order tracking HTML passed in the "html" intent extra inside a WebView.
 */
public class OrderTrackActivity extends AppCompatActivity {
	WebView webViewTrack;
	String html;
	Toolbar toolbar;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_track);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Track your order");
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		webViewTrack = (WebView) findViewById(R.id.webViewTrack);
		intent = getIntent();
		html = intent.getStringExtra("html");
		// loadDataWithBaseURL takes the HTML as it is, so a "%" or "#" in it is shown as written.
		// If the "html" extra is missing, html is null.
		webViewTrack.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen and returns to the one that opened it (home, a listing,
				// contact us or a product).
				finish();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
