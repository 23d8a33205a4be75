/*
 * Builds each banner page on demand as a NetworkImageView and removes it when the pager lets it
 * go. Both the page count and each page's image URL are read from HomeActivity.mBanners at the
 * moment the pager asks, so page positions index straight into that shared list.
 */
package com.pririvel.healthtree.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.pririvel.healthtree.ui.HomeActivity;
import com.pririvel.healthtree.utils.MySingleton;

/**
 * Pages of the home screen's banner strip, one image per URL in HomeActivity.mBanners.
 */
public class BannerAdapter extends PagerAdapter {

    private Context mContext;

    public BannerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return HomeActivity.mBanners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NetworkImageView imgBanner = new NetworkImageView(mContext);
        // FIT_XY stretches the image to fill the whole page, whatever its aspect ratio.
        imgBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBanner.setImageUrl(HomeActivity.mBanners.get(position), MySingleton.getInstance(mContext).getImageLoader());
        container.addView(imgBanner);
        return imgBanner;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page object, so the two match only when
        // they are the same instance.
        return view == object;
    }
}
