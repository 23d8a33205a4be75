package com.pririvel.healthtree.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pririvel.healthtree.fragment.FragmentLogin;
import com.pririvel.healthtree.fragment.FragmentSignup;

/**
 * Tab pages of the sign-in screen: FragmentLogin, then FragmentSignup, titled from the array.
 * Other two-tab screens (LoginGuest, ShipAddress) override getItem for their own pages.
 */
public class LoginSignUpPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * titles must hold at least numbOfTabs entries; getPageTitle indexes it by position.
     */
    CharSequence mTitles[];
    int mNumbOfTabs;

    public LoginSignUpPagerAdapter(FragmentManager fm, CharSequence titles[], int numbOfTabs) {
        super(fm);
        mTitles = titles;
        mNumbOfTabs = numbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 gets the sign-up page, so more than two tabs would repeat
        // it.
        if (position == 0) {
            return new FragmentLogin();
        } else {
            return new FragmentSignup();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        return mNumbOfTabs;
    }
}
