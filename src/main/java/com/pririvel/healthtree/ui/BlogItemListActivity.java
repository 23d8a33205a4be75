package com.pririvel.healthtree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;

/**
 * An activity representing a list of BlogItems. In single-pane mode, the
 * activity presents a list of items, which when touched, lead to a
 * {@link BlogItemDetailActivity} representing item details. In two-pane mode,
 * the activity presents the list of items and item details side-by-side.
 * <p>
 * The list of items is a {@link BlogItemListFragment} and the item details
 * (if present) is a {@link BlogItemDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link BlogItemListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class BlogItemListActivity extends AppCompatActivity implements BlogItemListFragment.Callbacks {


	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;
	/**
	 * Stays null when the layout has no tool_bar view.
	 */
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blogitem_list);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Healthtree Blog");
			setSupportActionBar(toolbar);
		}

		// getSupportActionBar() is non-null only if the toolbar was found and installed above, or
		// the theme provides an action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// Two-pane mode is decided only by whether the loaded layout variant contains the detail
		// container.
		if (findViewById(R.id.blogitem_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((BlogItemListFragment) getSupportFragmentManager().findFragmentById(
					R.id.blogitem_list)).setActivateOnItemClick(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each session started here is closed in onStop, so the two calls stay paired across the
		// visible lifetime.
		FlurryAgent.onStartSession(this,  "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up closes this screen and returns to whatever started it, rather than navigating to
			// a fixed parent.
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}



	/**
	 * Callback method from {@link BlogItemListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// The id is passed on unchanged; BlogItemDetailFragment parses it as an index into the
		// list.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(BlogItemDetailFragment.ARG_ITEM_ID, id);
			BlogItemDetailFragment fragment = new BlogItemDetailFragment();
			fragment.setArguments(arguments);
			// replace swaps out any earlier detail fragment, so only one detail pane is shown at a
			// time.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.blogitem_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, BlogItemDetailActivity.class);
			// The same key is used for the intent extra and the fragment argument.
			detailIntent.putExtra(BlogItemDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}
}
