/*
 * Builds the home screen from a fixed layout and four copies of a shared list layout, and holds
 * the hosting activity in mActivity from onAttach for every later listener and context use. The
 * header image opens a chooser dialog that closes or starts the blog or tools screen, and a tap on
 * the parent layout hides the soft keyboard. A background version check compares the installed
 * version name with the latest one and shows or hides a banner that links to the store.
 * refreshFragment sets up the auto-scrolling banner pager and then appends four horizontal product
 * rows whose lists are read from the hosting HomeActivity. onCreateView calls it only when no
 * network is available, but it is public and can also be called from outside.
 */
package com.pririvel.healthtree.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.BannerAdapter;
import com.pririvel.healthtree.adapters.HomeScreenListAdapter;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.Utils;
import com.pririvel.healthtree.utils.VersionChecker;
import com.viewpagerindicator.CirclePageIndicator;

public class HomeFragment extends Fragment {

    /**
     * Set in onAttach before onCreateView runs, so listeners and populate methods can use it as a
     * context and cast it to HomeActivity to read the product lists.
     */
    Activity mActivity;
    LinearLayout layout;
    /**
     * One row per product section, all inflated from the same list layout; each is attached to
     * layout only when its populate method runs.
     */
    View viewBestsellers, viewAllSale, viewFeatured, viewMaxDiscounted;
    TextView textUpdate;
    AutoScrollViewPager viewPager;
    BannerAdapter bannerAdapter;
    ImageView switchOrientation;
    CirclePageIndicator mCirclePageindicator;
    /**
     * Update banner whose visibility and click handler are set by the version check result.
     */
    LinearLayout layoutUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Init the UI
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        //init Views
        viewPager = (AutoScrollViewPager) v.findViewById(R.id.pager);
        switchOrientation = (ImageView) v.findViewById(R.id.switchOrientation);
        mCirclePageindicator = (CirclePageIndicator) v.findViewById(R.id.PagerBannerStripIndicator);
        layout = (LinearLayout) v.findViewById(R.id.parentLinear);
        layoutUpdate = (LinearLayout) v.findViewById(R.id.layoutUpdate);
        textUpdate = (TextView) v.findViewById(R.id.textUpdate);
        // Inflated with no parent, so the row is not yet in the hierarchy and the populate methods
        // attach it with addView; with a null root, layout parameters on the XML root are not
        // applied.
        viewBestsellers = inflater.inflate(R.layout.listview, null, false);
        viewAllSale = inflater.inflate(R.layout.listview, null, false);
        viewFeatured = inflater.inflate(R.layout.listview, null, false);
        viewMaxDiscounted = inflater.inflate(R.layout.listview, null, false);

        // header image opens the section chooser dialog
        switchOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap of the header image, tied to the attached
                // activity.
                final Dialog dialog = new Dialog(mActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.activity_selectcreen);
                // Touches outside the dialog do not close it; only the afterSelect and shop images
                // dismiss it.
                dialog.setCanceledOnTouchOutside(false);

                ImageView buttonClick = (ImageView) dialog.findViewById(R.id.afterSelect);
                buttonClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                ImageView shopImage = (ImageView) dialog.findViewById(R.id.shopImage);
                shopImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing shop just closes the dialog and leaves the user on this home
                        // screen.
                        dialog.dismiss();
                    }
                });

                ImageView learnImage = (ImageView) dialog.findViewById(R.id.knowImage);
                learnImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BlogItemListActivity.class);
                        // The dialog is not dismissed here, so it is still showing when the user
                        // comes back from the blog list; the tools handler below behaves the same
                        // way.
                        startActivity(intent);
                    }
                });

                ImageView toolsImage = (ImageView) dialog.findViewById(R.id.toolsImage);
                toolsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ToolActivity.class);
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        });

        //hide the keyboard
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged at error level although this is a normal event.
                Log.e("error", "searchview vanish");
                InputMethodManager keyboard = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token of the parent layout identifies the window whose keyboard is
                // hidden; flag 0 adds no extra conditions.
                keyboard.hideSoftInputFromWindow(layout.getWindowToken(), 0);
            }
        });

        // The installed version name is read so the check below can compare it with the latest
        // published one.
        PackageManager manager = getActivity().getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Captured by the anonymous version checker below, so it must stay effectively final.
        String version = info.versionName;
        // The version check runs in the background and the banner is set up when its answer
        // arrives, so onCreateView does not wait on the network call.
        new VersionChecker() {
            @Override
            protected void onPostExecute(String latestVersion) {
                // The string check runs first, so equal versions hide the banner and never reach the
                // numeric parse below; a null latestVersion (failed check, e.g. offline) hides it too.
                if (latestVersion == null || version.equals(latestVersion)) {
                    layoutUpdate.setVisibility(View.GONE);
                } else {
                    layoutUpdate.setVisibility(View.VISIBLE);

                    // Both names are parsed as decimals; for "2.1" against "3.0" this gives 2.1
                    // and 3.0.
                    double versionDouble = Double.valueOf(version);
                    double latestVersionDouble = Double.valueOf(latestVersion);
                    // The casts drop the fraction, so 2.1 becomes 2 and 3.0 becomes 3, and the
                    // integer parts are compared first.
                    int versionInt = (int) versionDouble;
                    int latestVersionInt = (int) latestVersionDouble;

                    // With 2 against 3 the integer part is behind, so the update text is set and
                    // the banner stays visible.
                    if (versionInt < latestVersionInt) {
                        textUpdate.setText("A new update is available");
                    } else {
                        // The major number is not behind, so the full decimal values decide, e.g.
                        // 1.4 < 1.5; when the installed value is not lower, the banner is hidden.
                        if (versionDouble < latestVersionDouble) {
                            textUpdate.setText("A new update is available");
                        } else {
                            // Also covers names that differ only as text, e.g. "1.0" and "1" both
                            // parse to 1.0, so the banner is hidden again even though the string
                            // check let them through.
                            layoutUpdate.setVisibility(View.GONE);
                        }
                    }

                    // A tap on the banner opens the store, whichever number is behind.
                    layoutUpdate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The app's own package name forms the store link, so the link always
                            // points at this app's listing.
                            final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                // The market scheme is handled by an installed store app; if no
                                // activity can handle it, ActivityNotFoundException makes the
                                // handler fall back to the store web page.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                }
            }
        }.execute();

        // Only with no network does the banner and rows setup run here; with a network available,
        // nothing in onCreateView calls refreshFragment.
        if (!Utils.isNetworkAvailable(mActivity)) {
            refreshFragment();
        }

        return v;
    }

    /**
     * Appends the bestseller row, gives its More label a link to the full category listing, and
     * fills a horizontal list from HomeActivity.mBestSellers; the host must be a HomeActivity or
     * the cast fails.
     */
    public void populateBestSellers() {

        // addView appends at the end of layout, so the call order in refreshFragment sets the
        // order of the rows on screen.
        layout.addView(viewBestsellers);
        ((TextView) viewBestsellers.findViewById(R.id.heading)).setText("Bestsellers");


        TextView lblMore = (TextView) viewBestsellers.findViewById(R.id.lblMore);
        lblMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CategoryListingActivity.class);
                // The category value chooses what the listing screen shows and Title is its
                // heading; the type extra is the same constant in all four rows.
                intent.putExtra("category", "bestseller");
                intent.putExtra("Title", "Bestsellers");
                intent.putExtra("type", "type");
                startActivity(intent);

            }
        });
        RecyclerView mRecyclerView = (RecyclerView) viewBestsellers.findViewById(R.id.cardList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // Horizontal orientation makes the cards in each row scroll sideways.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is given the host's list as it is at this call.
        HomeScreenListAdapter mAdapter = new HomeScreenListAdapter(getActivity(), ((HomeActivity) mActivity).mBestSellers);
        // Set the adapter for the RecyclerView.
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Same steps as populateBestSellers for the discount row, with data from
     * HomeActivity.mMaxDiscounted.
     */
    public void populateMaxDiscounted() {
        layout.addView(viewMaxDiscounted);
        ((TextView) viewMaxDiscounted.findViewById(R.id.heading)).setText("Discounted");

        TextView lblMore = (TextView) viewMaxDiscounted.findViewById(R.id.lblMore);
        lblMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CategoryListingActivity.class);
                intent.putExtra("category", "discount");
                // The listing title here is "Discount", while the row heading is "Discounted".
                intent.putExtra("Title", "Discount");
                intent.putExtra("type", "type");
                startActivity(intent);

            }
        });
        RecyclerView mRecyclerViewMaxDiscounted = (RecyclerView) viewMaxDiscounted.findViewById(R.id.cardList);
        LinearLayoutManager mLayoutManagerMaxDiscounted = new LinearLayoutManager(getActivity());
        mLayoutManagerMaxDiscounted.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewMaxDiscounted.setLayoutManager(mLayoutManagerMaxDiscounted);


        HomeScreenListAdapter mAdapterMaxDiscounted = new HomeScreenListAdapter(getActivity(), ((HomeActivity) mActivity).mMaxDiscounted);
        // Set the adapter for the RecyclerView.
        mRecyclerViewMaxDiscounted.setAdapter(mAdapterMaxDiscounted);
    }


    /**
     * Same steps as populateBestSellers for the sale row, with data from HomeActivity.mAllSale.
     */
    public void populateAllSales() {
        layout.addView(viewAllSale);
        ((TextView) viewAllSale.findViewById(R.id.heading)).setText("All Sales");

        TextView lblMore = (TextView) viewAllSale.findViewById(R.id.lblMore);
        lblMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CategoryListingActivity.class);
                intent.putExtra("Title", "Sale");
                intent.putExtra("category", "sale");
                intent.putExtra("type", "type");
                startActivity(intent);
            }
        });
        RecyclerView mRecyclerViewAllSale = (RecyclerView) viewAllSale.findViewById(R.id.cardList);
        // mActivity is used here while the bestseller row uses getActivity(); while attached, both
        // refer to the same activity.
        LinearLayoutManager mLayoutManagerAllSales = new LinearLayoutManager(mActivity);
        mLayoutManagerAllSales.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewAllSale.setLayoutManager(mLayoutManagerAllSales);

        HomeScreenListAdapter mAdapterAllSales = new HomeScreenListAdapter(mActivity, ((HomeActivity) getActivity()).mAllSale);
        // Set the adapter for the RecyclerView.
        mRecyclerViewAllSale.setAdapter(mAdapterAllSales);

    }

    //Get the activity that is using the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Same steps as populateBestSellers for the featured row, with data from
     * HomeActivity.mFeatured.
     */
    public void populateFeatured() {
        layout.addView(viewFeatured);
        ((TextView) viewFeatured.findViewById(R.id.heading)).setText("Featured");

        TextView lblMore = (TextView) viewFeatured.findViewById(R.id.lblMore);
        lblMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CategoryListingActivity.class);
                intent.putExtra("category", "featured");
                intent.putExtra("Title", "Featured");
                intent.putExtra("type", "type");
                startActivity(intent);
            }
        });
        RecyclerView mRecyclerViewFeatured = (RecyclerView) viewFeatured.findViewById(R.id.cardList);
        LinearLayoutManager mLayoutManagerFeatured = new LinearLayoutManager(mActivity);
        mLayoutManagerFeatured.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewFeatured.setLayoutManager(mLayoutManagerFeatured);
        HomeScreenListAdapter mAdapterAllFeatured = new HomeScreenListAdapter(mActivity, ((HomeActivity) mActivity).mFeatured);
        // Set the adapter for the RecyclerView.
        mRecyclerViewFeatured.setAdapter(mAdapterAllFeatured);
    }

    /**
     * Sets up the banner pager and then adds the four product rows; it needs the views from
     * onCreateView and an attached HomeActivity.
     */
    public void refreshFragment() {


        // An exception during banner setup is only printed, so the product rows below are still
        // added.
        try {
            viewPager.setVisibility(View.VISIBLE);
            bannerAdapter = new BannerAdapter(mActivity);
            viewPager.setAdapter(bannerAdapter);
            // Auto-scroll starts with a 6000 ms delay, and the interval is then set to the same
            // 6000 ms.
            viewPager.startAutoScroll(6000);
            viewPager.setInterval(6000);
            // Cycling lets the pager wrap from the last banner page back to the first.
            viewPager.setCycle(true);
            // Stretches each page-change animation to six times its normal duration.
            viewPager.setScrollDurationFactor(6);
            viewPager.setBorderAnimation(true);
            // The indicator is bound after the adapter is set, so it can count the banner pages.
            mCirclePageindicator.setViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This order puts the rows on screen as bestsellers, all sales, featured, then discounted.
        populateBestSellers();
        populateAllSales();
        populateFeatured();
        populateMaxDiscounted();
    }

    @Override
    public void onDetach() {
        // Only calls super, so mActivity stays set after detach.
        super.onDetach();
    }
}
