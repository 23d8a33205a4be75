// Stand-in for trinea's AutoScrollViewPager (cn.trinea.android:android-auto-scroll-view-pager), not served
// here: a ViewPager that, once startAutoScroll is called, moves to the next page every interval on the
// main looper, wraps to the first page when cycling, and slows each page slide by a duration factor.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A touch does not pause scrolling in this stub, unlike the library's pager, which stops while it
 * is touched by default.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final String TAG = "AutoScrollViewPager";
    private static final long DEFAULT_INTERVAL = 1500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval = DEFAULT_INTERVAL;
    private boolean mCycle = true;
    private boolean mBorderAnimation = true;
    private boolean mAutoScroll;
    private DurationScroller mScroller;

    private final Runnable mScrollOnce = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /** Starts moving one page at a time; the first move comes after delayTimeInMills. */
    public void startAutoScroll(int delayTimeInMills) {
        mAutoScroll = true;
        mHandler.removeCallbacks(mScrollOnce);
        mHandler.postDelayed(mScrollOnce, delayTimeInMills);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setCycle(boolean cycle) {
        mCycle = cycle;
    }

    /** Whether the wrap from the last page to the first slides (true) or jumps (false). */
    public void setBorderAnimation(boolean borderAnimation) {
        mBorderAnimation = borderAnimation;
    }

    /** Each page slide takes this many times its usual duration. */
    public void setScrollDurationFactor(double factor) {
        if (mScroller != null) mScroller.mFactor = factor;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) return;
        int next = getCurrentItem() + 1;
        if (next < count) {
            setCurrentItem(next, true);
        } else if (mCycle) {
            setCurrentItem(0, mBorderAnimation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll) {
            mHandler.removeCallbacks(mScrollOnce);
            mHandler.postDelayed(mScrollOnce, mInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pager that is off screen stops moving, so the main looper does not keep it alive.
        mHandler.removeCallbacks(mScrollOnce);
        super.onDetachedFromWindow();
    }

    /** ViewPager keeps its Scroller private; a slower one is set in its place by reflection. */
    private void installScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            mScroller = new DurationScroller(getContext());
            field.set(this, mScroller);
        } catch (Exception e) {
            mScroller = null;
            Log.w(TAG, "page slide duration cannot be changed: " + e);
        }
    }

    private static class DurationScroller extends Scroller {
        // The same easing as ViewPager's own scroller.
        private static final Interpolator EASE_OUT = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };

        double mFactor = 1;

        DurationScroller(Context context) {
            super(context, EASE_OUT);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
