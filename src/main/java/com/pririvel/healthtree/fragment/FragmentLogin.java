/*
 * Drives the sign-in screen: a username and password form, a forgotten-password dialog, and
 * buttons that hand off to Google and Facebook login. Every network call here is a form-encoded
 * POST Volley StringRequest put on the shared MySingleton queue, and its reply is handled on the
 * main thread. A successful password login stores the token, user and first address in
 * preferences. fetchCart then replaces the local cart with the server's and closes the activity.
 * The intent field links these two replies: the login reply builds the next screen and the later
 * cart reply starts it, which is how a coupon from the host activity's intent reaches ShipAddress.
 * Google sign-in first needs the GET_ACCOUNTS permission and is then handed to whichever host
 * activity type is attached.
 */
package com.pririvel.healthtree.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.ui.LoginGuest;
import com.pririvel.healthtree.ui.LoginSignup;
import com.pririvel.healthtree.ui.ShipAddress;
import com.pririvel.healthtree.utils.APIMethods;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends Fragment {
    LoginButton facebookLogin;
    SignInButton cmdGoogleLogin;
    Button cmdLogin;
    CallbackManager callbackManager;
    LinearLayout layoutFacebookLogin;
    CallbackManager mCallbackManager;
    /**
     * Replaced by a new dialog on each login click, and dismissed by whichever of the two login
     * handlers runs.
     */
    ProgressDialog progressDialog;
    /**
     * Facebook read permissions, passed both to the LoginButton and to the LoginManager call
     * behind the custom Facebook layout, so both paths ask for the same set.
     */
    List<String> permissionNeeds = Arrays.asList("user_photos", "email", "user_birthday", "user_friends");
    /**
     * Request code matched in onRequestPermissionsResult; it must stay equal to the value passed
     * to requestPermissions, and fit in 8 bits, or the support library's requestPermissions throws.
     */
    static final int GET_ACCOUNTS_PERMISSION=200;
    TextView lblForgetPassword;
    /**
     * Coupon code taken from the host activity's launching intent, or null when it has none; it is
     * copied onto the ShipAddress intent only when non-null.
     */
    public String passCouponValue;
    /**
     * Next-screen intent, built only in the password-login reply when the host is LoginGuest, and
     * read later by fetchCart; it keeps its earlier value if a later login builds none.
     */
    Intent intent;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        initView(v);
        return v;
    }

    /**
     * Wires every listener on the inflated view. The EditTexts are final locals so that the
     * request bodies built later inside the listeners can read them.
     */
    private void initView(final View v) {
        final EditText txtUser = (EditText) v.findViewById(R.id.txtUserName);
        final EditText txtPassword = (EditText) v.findViewById(R.id.txtPassword);
        TextView lblForgetPassword=(TextView)v.findViewById(R.id.lblForgotPassword);

        passCouponValue = getActivity().getIntent().getStringExtra("passCouponValue");
        facebookLogin = (LoginButton) v.findViewById(R.id.login_button);
        facebookLogin.setReadPermissions(permissionNeeds);

        lblForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A fresh dialog is made on each tap. It closes only on a reply carrying
                // status_code, so a network error or a reply without that key leaves it open for
                // another try.
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background lets the layout's own drawable show without the
                // default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.forget_password);
                // Touching outside does not close it, but the back key still can, because
                // setCancelable is left at its default.
                dialog.setCanceledOnTouchOutside(false);
                TextView linkReset=(TextView)dialog.findViewById(R.id.linkReset);
                linkReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looked up inside the click; getParams reads its text only when Volley
                        // writes the request body.
                        final EditText txtUser=(EditText)dialog.findViewById(R.id.userEmailid);
                        String URL_FORGOT_PASSWORD= Config.getServerURL() + Config.URL_FORGOT_PASSWORD;
                        MySingleton.getInstance(getActivity()).getRequestQueue();
                        StringRequest stringRequest=new StringRequest(Request.Method.POST, URL_FORGOT_PASSWORD, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String strresponse) {
                                Log.e("forgot","forgot"+strresponse.toString());
                                try{
                                    JSONObject jsonObject=new JSONObject(strresponse);
                                    if(jsonObject.has("status_code")){
                                        // getString turns a numeric status_code into text too, so
                                        // both 200 and "200" match, and any other value shows the
                                        // retry message. A reply that is not JSON only logs the
                                        // stack trace.
                                        if(jsonObject.getString("status_code").equalsIgnoreCase("200")){
                                            Utils.showToast(getActivity(),"Please Check your email for a password reset link.");
                                            dialog.dismiss();
                                        }else{
                                            Utils.showToast(getActivity(),"Oops..Something wrong happened.Please retry");
                                            dialog.dismiss();
                                        }
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }


                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Login", error.getMessage() + "," + error.toString());
                                // Shows a toast but leaves the dialog open, so the user can tap
                                // the link again.
                                Utils.showToast(getActivity(), "Server Error");
                            }
                        })
                        {
                            @Override
                            protected Map<String, String> getParams() {
                                // Sent as the single form field email; an empty field goes as an
                                // empty string.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("email", txtUser.getText().toString());
                                return params;
                            }
                        };

                        int socketTimeout = 30000; //30 seconds
                        // Each attempt may wait 30 seconds, with Volley's default retry count and
                        // backoff multiplier. The login request below sets no policy, so it runs
                        // on Volley's default timeout.
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        stringRequest.setRetryPolicy(policy);
                        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);


                    }
                });
                dialog.show();
            }
        });

        /*
        * Authenticate with Google
        *
        * */
        cmdGoogleLogin = (SignInButton) v.findViewById(R.id.sign_in_button);

        cmdGoogleLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The check and the request below are both for GET_ACCOUNTS. The result handler
                // looks only at the request code and the first grant result.
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.GET_ACCOUNTS);

                // If permission is already granted, connectGoogle runs at once. Otherwise the
                // system prompt is shown, and connectGoogle waits for onRequestPermissionsResult.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            GET_ACCOUNTS_PERMISSION);

                } else {
                    connectGoogle();
                }
            }
        });


        /*
         * Hides the soft keyboard
         *
         */

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs once while the view is being set up, not on any click.
        imm.hideSoftInputFromWindow(txtUser.getWindowToken(), 0);


        cmdLogin = (Button) v.findViewById(R.id.btnLogin);
        cmdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String URL_LOGIN = Config.getServerURL() + Config.URL_LOGIN;
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Loading ....");
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                MySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_LOGIN, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.e("Login", "get" + response.toString());
                        try {


                            // A reply that is not JSON, or that lacks token, user or email, throws
                            // to the outer catch. Then no toast is shown and no cart is fetched;
                            // only the dialog is dismissed. Preferences are written in order, so a
                            // reply with a token but no user leaves accesstoken stored while
                            // isLogged is not written.
                            JSONObject jsonObject = new JSONObject(response);

                            Utils.writePreference(getActivity(), "accesstoken", jsonObject.getString("token"));
                            Utils.writePreference(getActivity(), "logintype", "custom");
                            Utils.writePreference(getActivity(), "accountname", jsonObject.getString("user"));
                            Utils.writePreference(getActivity(), "email", jsonObject.getString("email"));
                            String email = jsonObject.getString("email");
                            Utils.writePreference(getActivity(), "isLogged", true);

                            Utils.writePreference(getActivity(), "isCustomLogin", true);

                            /*Address*/
                            try {

                                // Only the first address is copied. Every field is read before any
                                // is written, so a missing key writes none of them. That case, or
                                // a missing address array, jumps to the inner catch, which leaves
                                // addressSaved at its earlier value and lets the login carry on.
                                JSONArray addressArray = jsonObject.getJSONArray("address");
                                if (addressArray.length() > 0) {
                                    JSONObject jsonObjectAddress = addressArray.getJSONObject(0);
                                    String phone = jsonObjectAddress.getString("phone");
                                    String address_email = jsonObjectAddress.getString("email");
                                    String address_user = jsonObjectAddress.getString("user");

                                    String shippingName = jsonObjectAddress.getString("shipping_name");
                                    String shippingAddress1 = jsonObjectAddress.getString("shipping_address_1");
                                    String shippingAddress2 = jsonObjectAddress.getString("shipping_address_2");
                                    String shippingCity = jsonObjectAddress.getString("shipping_city");
                                    String shippingState = jsonObjectAddress.getString("shipping_state");
                                    String shippingCountry = jsonObjectAddress.getString("shipping_country");
                                    String shippingZip = jsonObjectAddress.getString("shipping_zip");

                                    if (email.isEmpty()||email==null){
                                        email=Utils.readStrPreference(getActivity().getApplicationContext(),"email");
                                    }



                                    Utils.writePreference(getActivity(), "name", shippingName);
                                    Utils.writePreference(getActivity(), "address_email", address_email);
                                    Utils.writePreference(getActivity(), "address1", shippingAddress1);
                                    Utils.writePreference(getActivity(), "address2", shippingAddress2);
                                    Utils.writePreference(getActivity(), "city", shippingCity);
                                    Utils.writePreference(getActivity(), "state", shippingState);
                                    Utils.writePreference(getActivity(), "country", shippingCountry);
                                    Utils.writePreference(getActivity(), "zip", shippingZip);
                                    Utils.writePreference(getActivity(), "phone", phone);
                                    Utils.writePreference(getActivity(), "addressSaved", true);
                                    Log.e("data", "Address" + email);
                                } else {
                                    // An empty array stores addressSaved as false, replacing any
                                    // earlier true.
                                    Utils.writePreference(getActivity(), "addressSaved", false);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            Utils.showToast(getActivity(), "Logged in Successfully.");
                            // fetchCart finishes the activity once the cart arrives, and on
                            // LoginGuest first starts the ShipAddress intent built below.
                            fetchCart();
                            APIMethods.showMyWalletBalance(getActivity());
                            try {
                                // fetchCart was called above, yet its reply still sees this
                                // intent: Volley delivers responses on the main thread, which is
                                // busy with this handler until it returns. On any other host the
                                // cast throws and is caught, and the field keeps its previous
                                // value.
                                intent = new Intent((LoginGuest) getActivity(), ShipAddress.class);
                                if (passCouponValue != null) {
                                    intent.putExtra("passCouponValue", passCouponValue);
                                    // sendInfo is added only together with a coupon; without
                                    // passCouponValue neither extra is set.
                                    intent.putExtra("sendInfo", ((LoginGuest) getActivity()).sendCouponInfo);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                        // Reached after both the success path and the JSONException path; the cart
                        // fetch may still be running when the dialog goes.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Every Volley failure gives this same message, whether it is a timeout or
                        // an HTTP error status.
                        Utils.showToast(getActivity(), "Login Details Incorrect.Please Retry!");

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // These values are read when Volley builds the body, not when the button
                        // is clicked.
                        Map<String, String> params = new HashMap<>();
                        params.put("username", txtUser.getText().toString());
                        params.put("password", txtPassword.getText().toString());
                        params.put("ip_address", Utils.getLocalIpAddress());
                        params.put("os_name", Utils.getOSVersion());
                        params.put("device_name", Utils.getDeviceName());
                        // The locally stored cart id goes along with the credentials; what is sent
                        // when none is stored depends on readStrPreference.
                        String cart_id_to_send=Utils.readStrPreference(getActivity().getApplicationContext(),"cartid");
                        params.put("cart_id",cart_id_to_send);
                        Log.e("cart_id", "cart_id" + cart_id_to_send);
                        return params;
                    }
                };
                MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);

            }
        });

        // Facebook login here is started by this custom layout through LoginManager, not by a tap
        // on the LoginButton.
        layoutFacebookLogin = (LinearLayout) v.findViewById(R.id.layoutFacebookLogin);
        layoutFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void facebookLogin() {
        // Starts the SDK login from the host activity with the same permission list as the
        // LoginButton. This fragment registers no callback for the result.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);


    }


    /**
     * Clears the local cart before asking the server, so a failed fetch leaves no items inserted.
     * It must run after accesstoken is written, because getParams sends that stored token.
     */
    private void fetchCart() {
        CartItem.ClearCart(getActivity());
        String URL_FETCH_CART = Config.getServerURL() + Config.URL_FETCH_CART;
        MySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray jsonArrayCartItems = jsonObject.getJSONArray("cart_items");
                    Log.i("Total " + jsonArrayCartItems.length() + " Items Fetched.");

                    // Each item has its own try, so a non-numeric product, quantity or price, or a
                    // missing key, skips only that item, and the rest still load.
                    for (int i = 0; i < jsonArrayCartItems.length(); i++) {
                        CartItem cartItem = new CartItem(getActivity());
                        try {
                            cartItem.open();
                            cartItem.setItemid(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("product")));
                            cartItem.setQty(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("quantity")));
                            cartItem.setRate(Double.parseDouble(jsonArrayCartItems.getJSONObject(i).getString("item_price")));
                            cartItem.setMRP(jsonArrayCartItems.getJSONObject(i).getString("item_mrp"));
                            cartItem.setDescription(jsonArrayCartItems.getJSONObject(i).getString("product_type"));
                            cartItem.setItemname(jsonArrayCartItems.getJSONObject(i).getString("name"));
                            cartItem.setUrl(jsonArrayCartItems.getJSONObject(i).getString("img_url"));
                            // Amount is quantity times unit price: 3 at 49.5 gives 148.5.
                            cartItem.setAmount(cartItem.getQty() * cartItem.getRate());
                            // Records match on product id and product_type together, so the same
                            // id with another type stays a separate line.
                            List<CartItem> records = cartItem.getProductRecords(getActivity(), String.valueOf(cartItem.getItemid()), cartItem.getDescription());
                            if (records.size() == 0) {
                                cartItem.insertItem("",getActivity());
                            } else {
                                records.get(0).open();
                                // Keeps the larger of the stored and fetched quantities: stored 2
                                // and fetched 5 gives 5, while stored 4 and fetched 1 keeps 4.
                                records.get(0).updateQuantity(records.get(0).getQty() > cartItem.getQty() ? records.get(0).getQty() : cartItem.getQty());
                                records.get(0).close();
                            }
                            cartItem.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A bad item still releases the database handle opened for it.
                            cartItem.close();
                        }
                    }
                    // The login screen closes only after a parsable cart reply, even one with zero
                    // items. A reply without cart_items leaves it open. On LoginGuest the
                    // checkout goes on to the shipping address.
                    if (intent != null) {
                        startActivity(intent);
                    }
                    getActivity().finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The password login has already succeeded by this point; the screen stays open
                // and no items are inserted.
                Utils.showToast(getActivity(), "Login Details Incorrect.Please Retry!");
                Log.e("error", error.getMessage() + "," + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Log.e("AccessToken-" + Utils.readStrPreference(getActivity(), "accesstoken"));
                // The token saved by the login reply authenticates this request.
                params.put("token", Utils.readStrPreference(getActivity(), "accesstoken"));
                return params;
            }
        };
        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }


    /**
     * Hands Google sign-in to the host activity, trying LoginSignup first and LoginGuest when that
     * cast or its call throws. Any exception from the second try is swallowed, so on any other
     * host the tap does nothing.
     */
    public void connectGoogle() {
        try {
            ((LoginSignup) getActivity()).connectGooglePlus();
            // The intent field is set only after a successful custom login, so here it is null
            // unless one happened earlier; the coupon is then left off.
            if (passCouponValue != null && intent != null) {
                intent.putExtra("passCouponValue", passCouponValue);
            }

        } catch (Exception e) {
            try {
                ((LoginGuest) getActivity()).connectGooglePlus();
                if (passCouponValue != null && intent != null) {
                    intent.putExtra("passCouponValue", passCouponValue);
                }
            } catch (Exception e1) {

            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GET_ACCOUNTS_PERMISSION: {
                // An empty result array, which comes when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogle();
                } else {
                    // Only this toast follows a denial; tapping the Google button again asks once
                    // more.
                    Utils.showToast(getActivity(), "Sorry!You cannot login without granting permission.");

                }
                break;

            }
        }
    }
}
