package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pririvel.healthtree.R;

/**
 * Single-pane host of BlogItemDetailFragment for the entry named by the "item_id" extra (its
 * position in BlogItemListFragment.blogItems). In two-pane mode BlogItemListActivity shows the
 * fragment itself.
 */
public class BlogItemDetailActivity extends AppCompatActivity {

	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide blogitem_detail_container, where the fragment goes.
		setContentView(R.layout.activity_blogitem_detail);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Healthtree Blog");
			setSupportActionBar(toolbar);
		}
		// Needs an action bar here, from the toolbar above or from the theme.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The id goes on unchanged as text; the fragment reads it from its arguments.
			arguments.putString(BlogItemDetailFragment.ARG_ITEM_ID,
					getIntent().getStringExtra(BlogItemDetailFragment.ARG_ITEM_ID));
			BlogItemDetailFragment fragment = new BlogItemDetailFragment();
			fragment.setArguments(arguments);
			// add, not replace: the container is empty on a first creation.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.blogitem_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Back to the blog list that opened this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
