package com.pririvel.healthtree.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.pririvel.healthtree.adapters.LoginSignUpPagerAdapter;
import com.pririvel.healthtree.fragment.FragmentGuest;
import com.pririvel.healthtree.fragment.FragmentLogin;

/**
 * Checkout sign-in: the LOGIN and GUEST tabs. The layout, the Facebook and Google sign-in and
 * connectGooglePlus come from LoginSignup; only the pages differ.
 */
public class LoginGuest extends LoginSignup {

	/**
	 * The coupon response handed over by the cart ("sendInfo"), passed on by the tabs to the
	 * address screen.
	 */
	public String sendCouponInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// null when the caller passed no "sendInfo" extra.
		sendCouponInfo = getIntent().getStringExtra("sendInfo");
		getSupportActionBar().setTitle("Login/Guest");

		// The pager has not been laid out yet, so the sign-up page set by LoginSignup was never
		// made; the guest pages replace it before the first layout.
		Titles = new CharSequence[]{"LOGIN", "GUEST"};
		// Titles, Numboftabs, pager and tabs are inherited from LoginSignup; Titles is replaced
		// first, since the adapter reads it by position.
		adapter = new LoginSignUpPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return new FragmentLogin();
				} else {
					return new FragmentGuest();
				}
			}
		};
		pager.setAdapter(adapter);
		// Called again after the new adapter so the tab strip shows LOGIN and GUEST.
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
