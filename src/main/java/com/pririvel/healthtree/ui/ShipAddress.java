/*
 * Sets up the toolbar and a two-page ViewPager whose adapter makes the saved-address list for page
 * 0 and the new-address form for page 1. It picks the starting page from the intent, then binds a
 * SlidingTabLayout to the pager. The tabs are bound last because setViewPager builds one tab per
 * adapter page and marks the pager's current page as selected, so the adapter and the starting
 * page must already be set.
 */
package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.LoginSignUpPagerAdapter;
import com.pririvel.healthtree.fragment.FragmentNewAddress;
import com.pririvel.healthtree.fragment.FragmentSaveAddress;
import com.pririvel.healthtree.utils.SlidingTabLayout;

/**
 * Shipping address step of checkout: the SAVED ADDRESS and NEW ADDRESS tabs. The tabs read their
 * extras (passCouponValue, sendInfo, EDIT) from this activity's intent themselves.
 */
public class ShipAddress extends AppCompatActivity {

	Toolbar toolbar;
	ViewPager pager;
	SlidingTabLayout tabs;
	LoginSignUpPagerAdapter adapter;
	/**
	 * Titles and Numboftabs are both given to the adapter and must agree with each other. getItem
	 * below covers index 0 and treats every other index as the form.
	 */
	CharSequence Titles[] = {"SAVED ADDRESS", "NEW ADDRESS"};
	int Numboftabs = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ship_address);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("Shipping Address");
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// getItem is overridden here so this adapter serves address fragments. A new fragment is
		// created on each call, and any position other than 0 yields the new-address form.
		adapter = new LoginSignUpPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return new FragmentSaveAddress();
				} else {
					return new FragmentNewAddress();
				}
			}
		};
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// A new account (selectedTab "1") or a guest (guest "1") has no saved address yet, so the
		// form comes first.
		if ("1".equals(getIntent().getStringExtra("selectedTab")) || "1".equals(getIntent().getStringExtra("guest"))) {
			pager.setCurrentItem(1);
		}
		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);
		// Every position gets the same colours: tabsScrollColor for each indicator and
		// tabDivderColor for each divider.
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.tabsScrollColor);
			}

			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.tabDivderColor);
			}
		});
		tabs.setViewPager(pager);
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
