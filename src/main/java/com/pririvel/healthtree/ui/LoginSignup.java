/*
 * Drives the sign-in screen: a two-tab pager for login and sign up, plus social login through
 * Facebook and Google+. Both social paths meet in executeSocialLogin. Each first stores the
 * provider token, email and user id in preferences; executeSocialLogin then posts them to the app
 * server. The session token it gets back replaces the provider token under "accesstoken", and
 * fetchCart then rebuilds the local cart and finishes the activity. Facebook results arrive
 * through a callback manager fed from onActivityResult; Google goes through a GoogleApiClient, a
 * background token task and a tokeninfo lookup. One shared progress dialog spans either flow and
 * is dismissed on its failure branches.
 */
package com.pririvel.healthtree.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.adapters.LoginSignUpPagerAdapter;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.utils.APIMethods;
import com.pririvel.healthtree.utils.BroadcastConnectivity;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.SlidingTabLayout;
import com.pririvel.healthtree.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows login and sign up tabs and handles
 *  Facebook and Google+ social login.
 */
public class LoginSignup extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Chooses the provider name sent to the server and how executeSocialLogin reads the stored
     * "tokenexpiry" value.
     */
    public enum LoginType {
        SOCIAL_GOOGLE, SOCIAL_FACEBOOK
    }

    /**
     * Request code handed to startResolutionForResult; when that activity returns RESULT_OK,
     * onActivityResult clears the flags and reconnects the client.
     */
    private static final int RC_SIGN_IN = 55664;
    /**
     * Request code for the consent activity carried by a UserRecoverableAuthException; on
     * RESULT_OK the Google token is read from the "authtoken" extra instead of from
     * RetrieveTokenTask.
     */
    private static final int RECOVERABLE_REQUEST_CODE = 4;
    /**
     * Connectivity receiver that onStart registers and onStop unregisters; the two calls must stay
     * paired, or the unregister in onStop throws.
     */
    BroadcastConnectivity broadcast;
    IntentFilter intentFilter;
    CallbackManager mCallbackManager;
    //Google Sign in
    String email;
    /**
     * Single wait dialog, created lazily by showProgressDialog and reused for every later sign-in
     * attempt.
     */
    ProgressDialog progressDialog;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity is showing; onConnectionFailed ignores further failures
     * until onActivityResult clears it.
     */
    private boolean mIntentInProgress;
    /**
     * Set by connectGooglePlus so that the next connection failure launches a resolution; cleared
     * in onConnected and when a resolution returns OK.
     */
    private boolean signedInUser;
    /**
     * Last failure seen while no resolution was in progress, kept for resolveSignInError.
     */
    private ConnectionResult mConnectionResult;
    private boolean mIsResolving = false;
    /**
     * Set by onSignInClicked and cleared in onConnected.
     */
    private boolean mShouldResolve = false;

    private Toolbar toolbar;
    LoginSignUpPagerAdapter adapter;

    SlidingTabLayout tabs;
    /**
     * Tab labels handed to the pager adapter together with Numboftabs; the two must agree, two
     * titles for a count of 2.
     */
    CharSequence Titles[] = {"LOGIN", "SIGN UP"};
    int Numboftabs = 2;
    ViewPager pager;
    /**
     * Provider token for the current social login, Facebook or Google; executeSocialLogin copies
     * it into the access_token field of extra_data.
     */
    String accessToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before LoginManager and CallbackManager are used further
        // down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        broadcast = new BroadcastConnectivity();
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Utils.getKeyHash(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar_loginsignup);
        if (toolbar != null) {
            toolbar.setTitle("Login/Sign Up");
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }
        // Must exist before the callback is registered; onActivityResult forwards every result to
        // it, which is what fires onSuccess, onCancel or onError.
        mCallbackManager = CallbackManager.Factory.create();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResults) {
                // Keeps the token in the field for executeSocialLogin, and stores token, expiry in
                // milliseconds and provider. The Facebook branch of executeSocialLogin reads
                // "tokenexpiry" back with readLongPreference.
                accessToken = loginResults.getAccessToken().getToken();
                Utils.writePreference(getApplicationContext(), "accesstoken", loginResults.getAccessToken().getToken());
                Utils.writePreference(getApplicationContext(), "tokenexpiry", Utils.dateToMilliSeconds(loginResults.getAccessToken().getExpires()));
                Utils.writePreference(getApplicationContext(), "logintype", "facebook");
                showProgressDialog();
                // The "me" request supplies the email and id that the server login needs; the
                // login goes on only when the response holds an "email" field.
                GraphRequest request = GraphRequest.newMeRequest(loginResults.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            if (response.getJSONObject() != null) {
                                // An account that has not granted email permission returns no
                                // "email", so the Facebook session is logged out and the user is
                                // told to grant it.
                                if (response.getJSONObject().has("email")) {
                                    Utils.writePreference(getApplicationContext(), "accountname", response.getJSONObject().getString("email"));
                                    Utils.writePreference(getApplicationContext(), "email", response.getJSONObject().getString("email"));
                                    // The Facebook user id is stored under "id" and later sent to
                                    // the server as uid.
                                    Utils.writePreference(getApplicationContext(), "id", response.getJSONObject().getString("id"));
                                    // Runs inside the Graph callback, so accessToken and the
                                    // preferences above are already written when the server login
                                    // starts.
                                    executeSocialLogin(LoginType.SOCIAL_FACEBOOK);
                                } else {
                                    dismissProgressDialog();
                                    Utils.showToast(getApplicationContext(), "OOPs.Could not Log in.Please Provide Email permission to the app.");
                                    if (LoginManager.getInstance() != null)
                                        LoginManager.getInstance().logOut();
                                }
                            } else {
                                // An error response carries no profile: the login stops here.
                                dismissProgressDialog();
                            }
                        } catch (JSONException e) {
                            // A missing "id" or any other JSON failure ends the attempt like a
                            // missing email: close the dialog, tell the user and log out of
                            // Facebook.
                            e.printStackTrace();
                            dismissProgressDialog();
                            Utils.showToast(LoginSignup.this, "OOPs....Something went wrong.Please try again.");
                            if (LoginManager.getInstance() != null)
                                LoginManager.getInstance().logOut();
                        }
                        // Logged after every branch, whether the login went ahead or stopped.
                        Log.e("LoginSignup", "LoginSignup" + response.toString());
                    }
                });
                Bundle parameters = new Bundle();
                // Asks for these profile fields explicitly; only email and id are read back above.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                // Runs asynchronously, so the dialog shown above stays up until onCompleted or a
                // later step closes it.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error only close the dialog and log; no toast is shown and no
                // Facebook logout is done.
                dismissProgressDialog();
                Log.e("LoginSignup", "facebook login canceled");
            }

            @Override
            public void onError(FacebookException e) {
                dismissProgressDialog();
                Log.e("LoginSignup", "facebook login failed error" + e);
            }
        });
        // Builds the login and sign up pages from the titles and tab count above.
        adapter = new LoginSignUpPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Returns the same colors for every tab position.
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
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        // Built but not connected here; onSignInClicked, connectGooglePlus, onConnectionSuspended
        // or a returned resolution call connect later, and callbacks land in onConnected and
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();


    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Matched by unregisterReceiver in onStop.
        registerReceiver(broadcast,intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The client is dropped whenever the activity stops, so a Google sign-in must connect
        // again after the screen returns.
        mGoogleApiClient.disconnect();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver(broadcast);
    }

    /**
     * Triggered when the Sign-in button is clicked. Starts a Google sign-in
     * by connecting the API client.
     */
    public void onSignInClicked() {

        // We want to start a sign in so mark that the user should be signed in.
        mShouldResolve = true;
        // The outcome arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();

    }


    /**
     * Triggered when an activity returns. When the activity for service
     * resolution is closed with RESULT_OK then the connection is re-attempted.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwarded for every request code before the switch, because Facebook login results come
        // back through this same method.
        mCallbackManager.onActivityResult(requestCode, responseCode, intent);
        Log.e("LoginSignup", "onActivityResult:" + requestCode + ":" + responseCode + ":" + intent);
        if (responseCode == RESULT_OK) {
            switch (requestCode) {
                case RECOVERABLE_REQUEST_CODE:
                    // Stores the same Google preferences as onPostExecute except "accesstoken";
                    // getTokenExpiry then builds its URL from this field.
                    accessToken = intent.getExtras().getString("authtoken");
                    Utils.writePreference(getApplicationContext(), "logintype", "google");
                    Utils.writePreference(getApplicationContext(), "accountname", email);
                    Utils.writePreference(getApplicationContext(), "email", email);
                    getTokenExpiry();
                    break;
                case RC_SIGN_IN:
                    // Clears both flags before reconnecting, so a further failure is stored and
                    // not resolved again until connectGooglePlus sets signedInUser.
                    signedInUser = false;
                    mIntentInProgress = false;
                    if (!mGoogleApiClient.isConnecting()) {
                        // If Google Play services resolved the issue with a dialog then
                        // onStart is not called so we need to re-attempt connection here.
                        mGoogleApiClient.connect();
                    }
                    break;
            }
        } else if (responseCode == RESULT_CANCELED) {
            // Any cancelled result closes the dialog; only the resolution request also clears
            // mIntentInProgress so later failures are handled again.
            dismissProgressDialog();
            // If the error resolution was not successful or the user canceled,
            // we should stop processing errors.
            switch (requestCode) {
                case RC_SIGN_IN:
                    mIntentInProgress = false;
                    break;
            }

        }


    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("LoginSignup", "onConnected:" + connectionHint);
        mShouldResolve = false;
        signedInUser = false;
        // The account name is used as the email; the token fetch runs in an AsyncTask because
        // GoogleAuthUtil.getToken blocks and must not run on the main thread.
        email = Plus.AccountApi.getAccountName(mGoogleApiClient);
        new RetrieveTokenTask().execute(email);
    }

    /**
     * Reconnects only when the client is neither connecting nor connected, which avoids starting a
     * second connect.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // A failure with no resolution closes the wait dialog, shows the Play services error
        // dialog and stops. Its request code 0 is not handled in onActivityResult.
        if (!result.hasResolution()) {
            dismissProgressDialog();
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(
                    result.getErrorCode(), this, 0).show();
            return;
        }
        // If there is an existing resolution error being displayed or a resolution
        // activity has started before, do nothing and wait for resolution
        // progress to be completed.
        if (!mIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the user clicks
            // 'sign-in'.
            mConnectionResult = result;
            // Resolution starts only when connectGooglePlus asked for a sign-in; otherwise the
            // failure is only stored in mConnectionResult.
            if (signedInUser) {
                resolveSignInError();

            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only dismissProgressDialog
     * closes it; repeated calls reuse one instance.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * A failure while dismissing is printed and swallowed, so error handlers that call this still
     * run their remaining steps.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A connected client is reconnected rather than left alone, so onConnected fires again and a
     * fresh token is fetched.
     */
    public void connectGooglePlus() {
        signedInUser = true;
        showProgressDialog();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        } else
            mGoogleApiClient.connect();

    }

    /* A helper method to resolve the current ConnectionResult error. */
    private void resolveSignInError() {
        // Sets mIntentInProgress before launching; if the intent cannot be sent the flag is reset
        // and connect asks for an updated ConnectionResult.
        if (mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Disconnects only a connected client.
     */
    public void disconnectGooglePlus() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Fetches a Google OAuth token off the main thread, taking the account name from the client,
     * then hands it to getTokenExpiry on the main thread.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The "oauth2:" prefix followed by space-separated scope URLs asks for a token
            // covering both Google+ scopes.
            String scope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me";
            final Context context = getApplicationContext();
            String token = null;
            try {
                token = GoogleAuthUtil.getToken(context, Plus.AccountApi.getAccountName(mGoogleApiClient), scope);
                Log.e("G token", "token received");
            } catch (IOException e) {
                dismissProgressDialog();
                // doInBackground runs on a worker thread, so the toast is posted to the main
                // looper.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(context, "Unable to connect to G+", Toast.LENGTH_SHORT).show();

                    }

                });
            } catch (UserRecoverableAuthException e) {
                // Opens the consent screen; the token then arrives in onActivityResult with
                // RECOVERABLE_REQUEST_CODE, and the dialog stays up meanwhile.
                startActivityForResult(e.getIntent(), RECOVERABLE_REQUEST_CODE);
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                dismissProgressDialog();
                // Failure to recover
            }
            // Null when getToken failed; onPostExecute, on the main thread, stores a new token.
            return token;
        }

        @Override
        protected void onPostExecute(String newAccessToken) {
            super.onPostExecute(newAccessToken);
            // A null token means one of the catches above ran, so nothing is stored and the login
            // stops here.
            if (newAccessToken != null) {
                accessToken = newAccessToken;
                Log.e("LoginSignup", "G token received");
                Utils.writePreference(getApplicationContext(), "accesstoken", accessToken);
                Utils.writePreference(getApplicationContext(), "logintype", "google");
                Utils.writePreference(getApplicationContext(), "accountname", email);
                Utils.writePreference(getApplicationContext(), "email", email);
                getTokenExpiry();
            }

        }
    }

    /**
     * Looks up the Google token at the tokeninfo endpoint to learn its expiry and user id, stores
     * both, then starts the server login.
     */
    private void getTokenExpiry() {
        final String URL_GOOGLE_TOKEN = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=%s";
        // The token is inserted in place of the %s placeholder in the query string.
        String URL_TOKEN = String.format(URL_GOOGLE_TOKEN, accessToken);
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, URL_TOKEN, null, new Response
                .Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i(response.toString());
                try {
                    String userid = response.getString("user_id");
                    String tokenexpiry = response.getString("expires_in");
                    // Stored as the "expires_in" string, which is why the Google branch of
                    // executeSocialLogin reads it back with readStrPreference.
                    Utils.writePreference(getApplicationContext(), "tokenexpiry", tokenexpiry);
                    Utils.writePreference(getApplicationContext(), "id", userid);
                    Log.e(userid + "-" + tokenexpiry);
                    // Call the Social Login for authentication
                    executeSocialLogin(LoginType.SOCIAL_GOOGLE);
                } catch (JSONException e) {
                    // A reply without "user_id" or "expires_in" ends the login with only the
                    // dialog closed.
                    dismissProgressDialog();
                    Log.e(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                Log.e("LoginSignup", "HealthTree" + error.toString());
            }
        });

// Set the tag on the request.
        jsObjRequest.setTag("Products");

// Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }


    /**
     * Logs in on the server with the stored social account token, then saves
     * the returned session token and address and fetches the cart.
     */
    public void executeSocialLogin(final LoginType loginType) {
        // Snapshot of the provider token, taken before the server token can overwrite anything.
        final String access_token = accessToken;
        final String expires;
        // Facebook expiry is stored as a long in milliseconds, Google expiry as the tokeninfo
        // string, so each type is read back its own way.
        if (loginType == LoginType.SOCIAL_FACEBOOK) {
            expires = String.valueOf(Utils.readLongPreference(getApplicationContext(), "tokenexpiry"));
        } else {
            expires = Utils.readStrPreference(getApplicationContext(), "tokenexpiry");
        }

        // Local copy read from preferences, written by either provider flow; it hides the Google
        // email field for the rest of this method.
        final String email = Utils.readStrPreference(getApplicationContext(), "email");
        final String provider;
        final String uidValue;
        // Both providers take uid from the "id" preference and differ only in the provider name
        // sent.
        if (loginType == LoginType.SOCIAL_GOOGLE) {
            provider = "google-oauth2";
            uidValue = Utils.readStrPreference(getApplicationContext(), "id");
        } else {
            uidValue = Utils.readStrPreference(getApplicationContext(), "id");
            provider = "Facebook";
        }

        // For a Facebook login this yields, for example,
        // {"access_token":"<token>","token_type":"Bearer","expires":"<millis>"}; accumulate on
        // keys not yet present acts as put.
        JSONObject jsonObjectExtraData = new JSONObject();
        try {
            jsonObjectExtraData.accumulate("access_token", access_token);
            jsonObjectExtraData.accumulate("token_type", "Bearer");
            jsonObjectExtraData.accumulate("expires", expires);
            final String extra_data = jsonObjectExtraData.toString();

            String URL_SOCIAL_LOGIN = Config.getServerURL() + Config.URL_SOCIAL_LOGIN;
            MySingleton.getInstance(getApplicationContext()).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_SOCIAL_LOGIN, new Response.Listener<String>() {
                @Override
                public void onResponse(String strresponse) {
                    // response
                    Log.e("response", "response received");
                    JSONObject jsonObjectResponse = null;
                    try {
                        // Any response that is not a JSON object throws and lands in the outer
                        // catch, failing the login.
                        jsonObjectResponse = new JSONObject(strresponse);
                        // A response without "token", such as an error message, fails the login
                        // as an unreadable one does.
                        if (jsonObjectResponse.has("token")) {
                            String token = jsonObjectResponse.getString("token");
                            // The server session token overwrites the provider token under
                            // "accesstoken"; fetchCart and later requests send this one.
                            Utils.writePreference(getApplicationContext(), "isLogged", true);
                            Utils.writePreference(getApplicationContext(), "accesstoken", token);
                            try {
                                // Only the first address is stored; a missing "address" array or
                                // field throws, is caught below, and the login still goes on.
                                JSONArray jsonArrayAddresses = jsonObjectResponse.getJSONArray("address");
                                if (jsonArrayAddresses.length() > 0) {
                                    JSONObject jsonObject = jsonObjectResponse.getJSONArray("address").getJSONObject(0);
                                    String phone = jsonObject.getString("phone");
                                    String address_email = jsonObject.getString("email");
                                    String username = jsonObject.getString("user");
                                    String name = jsonObject.getString("shipping_name");
                                    String address1 = jsonObject.getString("shipping_address_1");
                                    String address2 = jsonObject.getString("shipping_address_2");
                                    String city = jsonObject.getString("shipping_city");
                                    String state = jsonObject.getString("shipping_state");
                                    String country = jsonObject.getString("shipping_country");
                                    String zip = jsonObject.getString("shipping_zip");
                                    // An empty address email falls back to the login email, so
                                    // "address_email" ends up filled when the account had an
                                    // email.
                                    if (address_email.isEmpty() || address_email == null) {
                                        address_email = Utils.readStrPreference(getApplicationContext(), "email");
                                    }
                                    Utils.writePreference(getApplicationContext(), "name", name);
                                    Utils.writePreference(getApplicationContext(), "address_email", address_email);
                                    Utils.writePreference(getApplicationContext(), "address1", address1);
                                    Utils.writePreference(getApplicationContext(), "address2", address2);
                                    Utils.writePreference(getApplicationContext(), "city", city);
                                    Utils.writePreference(getApplicationContext(), "state", state);
                                    Utils.writePreference(getApplicationContext(), "country", country);
                                    Utils.writePreference(getApplicationContext(), "zip", zip);
                                    Utils.writePreference(getApplicationContext(), "phone", phone);
                                    // Marks whether a shipping address was saved: true when the
                                    // first entry was read, false for an empty array.
                                    Utils.writePreference(getApplicationContext(), "addressSaved", true);
                                    Log.e("data", "Address" + name + address1);
                                } else
                                    Utils.writePreference(getApplicationContext(), "addressSaved", false);

                            } catch (JSONException e) {
                                // An address failure leaves any fields already written and still
                                // fetches the cart.
                                e.printStackTrace();
                            }

                            // fetchCart finishes the activity once the cart arrives, while the
                            // wallet balance request runs in parallel.
                            fetchCart();
                            // Load user balance
                            APIMethods.showMyWalletBalance(LoginSignup.this);
                        } else {
                            dismissProgressDialog();
                            Utils.showToast(getApplicationContext(), "Could not Login! Please Retry.");
                            if (LoginManager.getInstance() != null)
                                LoginManager.getInstance().logOut();
                        }
                    } catch (Exception e) {
                        // Any other failure while handling the reply ends like a missing token:
                        // close the dialog, show a toast and log out of Facebook.
                        dismissProgressDialog();
                        try {
                            Utils.showToast(getApplicationContext(), "Could not Login! Please Retry.");
                            if (LoginManager.getInstance() != null)
                                LoginManager.getInstance().logOut();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error fails the login with the same toast and Facebook
                    // logout as a bad reply.
                    dismissProgressDialog();

                    try {
                        Utils.showToast(getApplicationContext(), "Could not Login! Please Retry.");
                        if (LoginManager.getInstance() != null)
                            LoginManager.getInstance().logOut();
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception eReprint) {
                            dismissProgressDialog();
                            eReprint.printStackTrace();
                        }
                    }

                    Log.e("LoginSignup", "LoginSignup" + error.getMessage() + "," + error.toString());
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("username", email);
                    params.put("uid", uidValue);
                    params.put("provider", provider);
                    params.put("extra_data", extra_data);
                    params.put("os_name", Utils.getOSVersion());
                    params.put("device_name", Utils.getDeviceName());
                    params.put("ip_address", Utils.getLocalIpAddress());
                    String cart_id_to_send = Utils.readStrPreference(getApplicationContext(), "cartid");
                    params.put("cart_id", cart_id_to_send);
                    Log.e("LoginSignup", "fetch" + email + "-" + uidValue + "-" + uidValue + "-" + provider);

                    return params;
                }
            };
            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            // Failure to build the request closes the dialog without telling the user.
            dismissProgressDialog();
            e.printStackTrace();
        }

    }


    /**
     * Replaces the local cart with the server copy: clears it, posts the session token, and
     * inserts or merges each returned item before finishing the activity.
     */
    private void fetchCart() {
        // Cleared before the request goes out, so the local cart is empty even if the fetch fails.
        CartItem.ClearCart(LoginSignup.this);
        String URL_FETCH_CART = Config.getServerURL() + Config.URL_FETCH_CART;
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    JSONArray jsonArrayCartItems = jsonObjectResponse.getJSONArray("cart_items");
                    Log.e("LoginSignup", "Total " + jsonArrayCartItems.length() + " Items Fetched.");
                    for (int i = 0; i < jsonArrayCartItems.length(); i++) {
                        CartItem cartItem = new CartItem(getApplicationContext());
                        try {
                            cartItem.open();
                            // Numbers arrive as strings and are parsed; a malformed value throws
                            // and only that item is skipped by the catch below.
                            cartItem.setItemid(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("product")));
                            cartItem.setQty(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("quantity")));
                            cartItem.setRate(Double.parseDouble(jsonArrayCartItems.getJSONObject(i).getString("item_price")));
                            cartItem.setMRP(jsonArrayCartItems.getJSONObject(i).getString("item_mrp"));
                            cartItem.setDescription(jsonArrayCartItems.getJSONObject(i).getString("product_type"));
                            cartItem.setItemname(jsonArrayCartItems.getJSONObject(i).getString("name"));
                            cartItem.setUrl(jsonArrayCartItems.getJSONObject(i).getString("img_url"));
                            // Line amount is quantity times rate; for example, 3 at 12.5 gives
                            // 37.5.
                            cartItem.setAmount(cartItem.getQty() * cartItem.getRate());

                            // Check with Database before inserting
                            List<CartItem> checked = cartItem.getProductRecords(getApplicationContext(), String.valueOf(cartItem.getItemid()), cartItem.getDescription());
                            if (checked.size() == 0) {
                                cartItem.insertItem("", getApplicationContext());
                            } else {
                                checked.get(0).open();
                                // Keeps the larger quantity; a stored 2 against a fetched 5
                                // becomes 5, and a stored 5 against a fetched 2 stays 5.
                                checked.get(0).updateQuantity(checked.get(0).getQty() > cartItem.getQty() ? checked.get(0).getQty() : cartItem.getQty());
                                checked.get(0).close();
                            }
                            cartItem.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A bad item still releases the database handle opened for it.
                            cartItem.close();
                            dismissProgressDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                }
                // Any successful HTTP reply finishes the activity, even when parsing failed; only
                // the error listener keeps the screen open.
                LoginSignup.this.finish();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // A fetch error leaves the activity open with the cart already cleared.
                Utils.showToast(getApplicationContext(), "Login Details Incorrect.Please Retry!");
                Log.e("LoginSignup", "login" + error.getMessage() + "," + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // This is the server session token stored by executeSocialLogin, not the provider
                // token.
                params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }


}
