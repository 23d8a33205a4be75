package com.pririvel.healthtree.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app, bound to the application context.
 */
public class MySingleton {

    /**
     * LruCache counts entries here, so it holds at most 20 bitmaps whatever their size.
     */
    private static final int IMAGE_CACHE_ENTRIES = 20;

    private static MySingleton mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private MySingleton(Context context) {
        mContext = context;
        // The queue exists before the image loader, which needs it.
        mRequestQueue = getRequestQueue();
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(IMAGE_CACHE_ENTRIES);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * The instance of the caller's application; a new application (as each Robolectric test has)
     * gets a new queue, and the old queue is stopped.
     */
    public static synchronized MySingleton getInstance(Context context) {
        // Only the application context is kept, so an activity passed in is not held after it
        // finishes.
        Context applicationContext = context.getApplicationContext();
        // Contexts are compared by identity.
        if (mInstance == null || mInstance.mContext != applicationContext) {
            if (mInstance != null) {
                // Requests still waiting on the old queue are not dispatched.
                mInstance.mRequestQueue.stop();
            }
            mInstance = new MySingleton(applicationContext);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
