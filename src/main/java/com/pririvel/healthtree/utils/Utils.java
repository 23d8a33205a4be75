package com.pririvel.healthtree.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.pririvel.healthtree.db.CartItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Shared helpers. Preferences live in the default SharedPreferences file of the app.
 */
public class Utils {

    /**
     * The signed-in (or guest) user's own preferences: session, account, address and wallet.
     * clearData removes these, "cartid" too, and empties the local cart, so the next guest starts
     * a cart of their own; the account's cart stays on the server. Order-flow keys (ordernumber,
     * trans_id, shipping and coupon values) and the shipping "name" are left alone: PlacedOrder
     * reads "ordernumber" and "name" right after a guest's order has cleared the user data.
     */
    private static final String[] USER_KEYS = {
            "isLogged", "isGuest", "isCustomLogin", "logintype", "accesstoken", "token",
            "tokenexpiry", "id", "accountname", "email",
            "address_email", "address1", "address2", "city", "state", "country", "zip",
            "phone", "addressSaved",
            "current_wallet", "minimum_wallet", "pointsApplied", "totalPointsApplied", "cartTotalPoints", "cartid"
    };

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void writePreference(Context context, String key, String value) {
        // apply writes to disk in the background; the new value is readable at once through the
        // same preferences.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void writePreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void writePreference(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static String readStrPreference(Context context, String key) {
        // A missing key reads as "".
        return getPreferences(context).getString(key, "");
    }

    public static boolean readBooleanPreference(Context context, String key) {
        // A missing key reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static long readLongPreference(Context context, String key) {
        // A missing key reads as 0.
        return getPreferences(context).getLong(key, 0);
    }

    public static boolean isLogged(Context context) {
        return readBooleanPreference(context, "isLogged");
    }

    public static boolean isGuest(Context context) {
        return readBooleanPreference(context, "isGuest");
    }

    /**
     * Logs the user (or guest) out by removing the user's stored preferences (see USER_KEYS).
     */
    public static void clearData(Context context) {
        // All keys are removed in one edit and one apply.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        // The local cart is emptied along with the user's keys.
        CartItem.ClearCart(context);
    }

    public static void showToast(Context context, String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or "" when there is
     * none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped; the first match in interface order
                    // wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isValidEmail(String email) {
        // Null or "" is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads a file from the app's private storage, or returns "" when it does not exist or
     * cannot be read.
     */
    public static String readFromFile(Context context, String fileName) {
        try {
            InputStream inputStream = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                // This decodes as UTF-8, the encoding writeTofile uses.
                return outputStream.toString("UTF-8");
            } finally {
                // The stream is closed even when a read fails.
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes data to a file in the app's private storage, replacing what was there.
     */
    public static void writeTofile(Context context, String data, String fileName) {
        try {
            // MODE_PRIVATE replaces the file's content instead of appending.
            OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap as a PNG named fileName in directory (created if needed) and returns its
     * file Uri; null when there is no bitmap or the file cannot be written.
     */
    public static Uri saveBitmapToFile(Bitmap bitmap, String directory, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(directory);
        // The result of mkdirs is not checked; a directory that cannot be made shows up as an
        // IOException when the file is opened.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } finally {
                outputStream.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long dateToMilliSeconds(Date date) {
        return date.getTime();
    }

    /**
     * Logs the base64 SHA hash of each certificate the app is signed with (the key hash social
     * sign-in asks for). A package without signatures, or any other failure, only logs the error.
     */
    public static void getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" names SHA-1 in the standard providers.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // NO_WRAP keeps each hash on one log line.
                Log.i("KeyHash", Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            Log.e("KeyHash", "Could not read the signing key: " + e);
        }
    }

    /**
     * Queues a form-encoded POST of params to url on the shared request queue.
     */
    public static void executePOSTString(Context context, String url, final Map<String, String> params,
                                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The map is not copied; getParams hands it over when the body is built, so later changes
        // to it are sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Only the context's application is used, to pick the shared queue.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
