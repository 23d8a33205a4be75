/*
 * Runs the sign-up screen. It inflates a form, checks its fields in a fixed order and posts the
 * registration with Volley. When the reply carries a token, it stores login state in preferences,
 * pulls the server cart into the local cart database and opens the shipping address screen. The
 * Google button first asks for the accounts permission, then hands off to whichever login activity
 * hosts the fragment; the Facebook row starts a login with the same read permissions given to the
 * Facebook button. The registration reply must store the access token before fetchCart runs,
 * because fetchCart's request reads it.
 */
package com.pririvel.healthtree.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class FragmentSignup extends Fragment {

    /**
     * Read permissions asked of Facebook, given both to the login button and to LoginManager in
     * facebookLogin, so both paths request the same set.
     */
    List<String> permissionNeeds = Arrays.asList("user_photos", "email", "user_birthday", "user_friends");
    /**
     * Text for the failure toast; each registration reply resets it to the retry message and
     * replaces it with the server's error when one is sent.
     */
    String Message = null;
    /**
     * Built only in a successful registration reply; connectGoogle may add the coupon extra to it
     * afterwards.
     */
    Intent intent;
    /**
     * Coupon value carried in from the host activity's intent; null when that extra is absent, and
     * then no coupon extras are forwarded.
     */
    public String passCouponValue;
    EditText txtFirstName, txtLastName, txtPassword, txtPhone, txtUserName, txtInviteCode;
    RadioButton rdbFemale, rdbMale;
    Button cmdRegister;
    LoginButton facebookLogin;
    SignInButton cmdGoogleLogin;
    LinearLayout layoutFacebookLogin;
    // Fits in 8 bits: the support library's requestPermissions throws for larger request codes.
    static final int GET_ACCOUNTS_PERMISSION = 200;


    /**
     * Inflates without attaching to the container, as fragments require, and wires every listener
     * before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);

        initView(v);

        return v;
    }

    /**
     * Looks up each view once and keeps it in a field, since the click listeners and getParams
     * read these fields later; it must run before any listener can fire.
     */
    private void initView(View v) {

        facebookLogin = (LoginButton) v.findViewById(R.id.login_button);
        facebookLogin.setReadPermissions(permissionNeeds);

        cmdGoogleLogin = (SignInButton) v.findViewById(R.id.sign_in_button);
        cmdGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When GET_ACCOUNTS is not yet granted, the request is made and Google login waits
                // for onRequestPermissionsResult; when it is already granted, the connection
                // starts at once.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            GET_ACCOUNTS_PERMISSION);
                } else connectGoogle();
            }
        });

        layoutFacebookLogin = (LinearLayout) v.findViewById(R.id.layoutFacebookLogin);
        layoutFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });

        txtFirstName = (EditText) v.findViewById(R.id.txtFirstName);
        txtLastName = (EditText) v.findViewById(R.id.txtLastName);
        txtPassword = (EditText) v.findViewById(R.id.txtPassword);
        txtPhone = (EditText) v.findViewById(R.id.txtContactNumber);
        txtUserName = (EditText) v.findViewById(R.id.txtEmail);
        txtInviteCode = (EditText) v.findViewById(R.id.txtInviteCode);
        rdbFemale = (RadioButton) v.findViewById(R.id.rdbFemale);
        rdbMale = (RadioButton) v.findViewById(R.id.rdbMale);

        // Read once when the view is built, from the intent that started the host activity.
        passCouponValue = getActivity().getIntent().getStringExtra("passCouponValue");

        cmdRegister = (Button) v.findViewById(R.id.cmdRegister);
        cmdRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failure and show only that message, in the order first
                // name, empty email, email format, password, phone, gender; the last name and
                // invite code are not checked.
                if (txtFirstName.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "First Name can not be empty.");
                    return;
                } else if (txtUserName.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "Email can not be empty.");
                    return;
                } else {
                    if (!Utils.isValidEmail(txtUserName.getText().toString())) {
                        Utils.showToast(getActivity(), "Not a Valid Email Address");
                        return;
                    }
                }


                // Lengths are counted in chars, so "abc12" (5) is rejected and "abc123" (6)
                // passes.
                if (txtPassword.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "Password can not be empty.");
                    return;
                } else if (txtPassword.getText().toString().length() < 6) {
                    Utils.showToast(getActivity(), "Password length can not be less than 6 Characters");
                    return;
                }

                if (txtPhone.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), "Phone Number can not be empty.");
                    return;
                }
                // Either radio button satisfies this check.
                if (!rdbFemale.isChecked() && !rdbMale.isChecked()) {
                    Utils.showToast(getActivity(), "Enter Male or Female");
                    return;

                }
                if (rdbFemale.isChecked()) {

                }

                String URL_REGISTER = Config.getServerURL() + Config.URL_REGISTER;

                // Dismissed by both the success and the error listener, which Volley delivers on
                // the main thread.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                // The email is saved before the request is sent, so it stays stored even when
                // registration then fails.
                Utils.writePreference(getActivity().getApplicationContext(), "email", (txtUserName.getText().toString()));
                progressDialog.setTitle("Signing you up..");
                progressDialog.show();
                MySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();

                // POSTs the form fields as a form-encoded body; the success listener handles both
                // accepted and rejected registrations, since a rejection can come back as a normal
                // reply with an error field.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_REGISTER,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A reply that is not JSON throws here; the outer catch prints
                                    // it, and the dialog is still dismissed below because the
                                    // dismissal sits outside the try.
                                    JSONObject jsonObject = new JSONObject(response);
                                    Message = "Could not Sign up! Please Retry.";
                                    if (jsonObject.has("error")) {
                                        Message = jsonObject.getString("error");
                                    }

                                    // Login state is written only when the response carries a
                                    // token. Any other response shows the server's error text as a
                                    // toast, or the retry message above when it has none.
                                    if (jsonObject.has("token")) {
                                        // Preferences are written before fetchCart, which reads
                                        // accesstoken for its own request.
                                        String token = jsonObject.getString("token");
                                        Utils.writePreference(getActivity().getApplicationContext(), "accesstoken", token);
                                        Utils.writePreference(getActivity().getApplicationContext(), "logintype", "custom");
                                        // Once a token is present, username is required; if it is
                                        // missing, getString throws and the remaining preferences,
                                        // the cart fetch and the navigation are all skipped.
                                        Utils.writePreference(getActivity().getApplicationContext(), "accountname", jsonObject.getString("username"));
                                        Utils.writePreference(getActivity().getApplicationContext(), "isLogged", true);
                                        Utils.writePreference(getActivity().getApplicationContext(), "isCustomLogin", true);
                                        Utils.writePreference(getActivity().getApplicationContext(), "addressSaved", false);
                                        fetchCart();

                                        if (txtInviteCode.getText().toString() != null || txtInviteCode.getTag().toString().isEmpty()) {
                                            APIMethods.showMyWalletBalance(getActivity());
                                        }

                                        getActivity().finish();
                                        try {
                                            // The host is cast to LoginGuest for the intent's
                                            // context and its sendCouponInfo; a host of another
                                            // type throws ClassCastException, which the catch
                                            // below prints, and the address screen is not opened.
                                            intent = new Intent((LoginGuest) getActivity(), ShipAddress.class);
                                            // selectedTab is passed as the string "1", not as an
                                            // int.
                                            intent.putExtra("selectedTab", "1");
                                            if (passCouponValue != null) {
                                                intent.putExtra("passCouponValue", passCouponValue);
                                                intent.putExtra("sendInfo", ((LoginGuest) getActivity()).sendCouponInfo);
                                            }
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else
                                        Utils.showToast(getActivity(), Message.toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (progressDialog != null) progressDialog.dismiss();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network failures and non-2xx statuses arrive here; the toast
                                // shows the VolleyError text.
                                if (progressDialog != null) progressDialog.dismiss();
                                Utils.showToast(getActivity(), error.toString());
                                Log.i("HealthTree", error.toString());
                            }
                        }) {
                    // Volley calls this when it builds the body, so the fields are read at send
                    // time, not at click time. username and email both take the email field, and
                    // password1 and password2 both take the same password, so the two copies are
                    // always identical.
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", txtUserName.getText().toString());
                        params.put("password1", txtPassword.getText().toString());
                        params.put("password2", txtPassword.getText().toString());
                        params.put("email", txtUserName.getText().toString());

                        params.put("ip_address", Utils.getLocalIpAddress());
                        params.put("os_name", Utils.getOSVersion());
                        params.put("device_name", Utils.getDeviceName());
                        params.put("phone", txtPhone.getText().toString());
                        // invite_code is left out entirely when the field is empty, rather than
                        // sent blank.
                        if (!txtInviteCode.getText().toString().isEmpty())
                            params.put("invite_code", txtInviteCode.getText().toString());

                        // The cart id is read from the cartid preference at send time.
                        String cart_id_to_send = Utils.readStrPreference(getActivity().getApplicationContext(), "cartid");
                        params.put("cart_id", cart_id_to_send);
                        Log.e("cart_id", "cart_id" + cart_id_to_send);


                        return params;
                    }
                };

                // The tag lets Volley's cancelAll on the shared queue remove this request together
                // with others carrying the same tag.
                stringRequest.setTag("Products");
                MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);

            }
        });
    }

    /**
     * Starts the Facebook login flow on the host activity, with the same permissions as the login
     * button.
     */
    private void facebookLogin() {

        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);
    }

    /**
     * Brings the server's cart for the new token into the local database: the local cart is
     * cleared, the cart is requested, and each returned item is merged in.
     */
    private void fetchCart() {
        CartItem.ClearCart(getActivity());
        String URL_FETCH_CART = Config.getServerURL() + Config.URL_FETCH_CART;
        // The registration finishes the activity at once, so the fragment may be detached when
        // the reply comes: the callbacks use the application context, not getActivity().
        final Context context = getActivity().getApplicationContext();

        MySingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_CART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without cart_items throws JSONException, which is caught
                            // below, so no items are stored and the activity is not finished.
                            JSONArray jsonArrayCartItems = jsonObject.getJSONArray("cart_items");
                            Log.i("Total " + jsonArrayCartItems.length() + " Items Fetched.");

                            // Each item opens its own database handle and closes it on both the
                            // success and the failure path; a failure in one item, such as a
                            // non-numeric quantity, skips just that item and the loop goes on.
                            for (int i = 0; i < jsonArrayCartItems.length(); i++) {

                                CartItem item = new CartItem(context);
                                try {

                                    item.open();
                                    item.setItemid(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("product")));
                                    item.setQty(Integer.parseInt(jsonArrayCartItems.getJSONObject(i).getString("quantity")));
                                    item.setRate(Double.parseDouble(jsonArrayCartItems.getJSONObject(i).getString("item_price")));
                                    item.setMRP(jsonArrayCartItems.getJSONObject(i).getString("item_mrp"));
                                    item.setDescription(jsonArrayCartItems.getJSONObject(i).getString("product_type"));
                                    item.setItemname(jsonArrayCartItems.getJSONObject(i).getString("name"));
                                    item.setUrl(jsonArrayCartItems.getJSONObject(i).getString("img_url"));
                                    // Amount is quantity times rate, for example 2 × 149.5 =
                                    // 299.0.
                                    item.setAmount(item.getQty() * item.getRate());

                                    // Insert Only New Records in Local DB; existing ones keep the larger quantity
                                    List<CartItem> existingRecords = item.getProductRecords(context, String.valueOf(item.getItemid()), item.getDescription());

                                    if (existingRecords.size() == 0)
                                        item.insertItem("", context);
                                    else {
                                        existingRecords.get(0).open();
                                        // Worked case: if a record with the same product id and
                                        // product_type already holds quantity 3 and the server
                                        // sends 2, it stays 3; if the server sends 5, it becomes
                                        // 5.
                                        existingRecords.get(0).updateQuantity(existingRecords.get(0).getQty() > item.getQty() ? existingRecords.get(0).getQty() : item.getQty());
                                        existingRecords.get(0).close();
                                    }
                                    item.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // A bad item still releases the database handle opened for it.
                                    item.close();
                                }
                            }


                            // The hosting activity, if still attached, is finished after every
                            // fetched item has been handled.
                            if (getActivity() != null) getActivity().finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(context, "Login Details Incorrect.Please Retry!");
                        Log.d(error.getMessage() + "," + error.toString());
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read when the request is sent, after the registration reply has
                // stored it.
                params.put("token", Utils.readStrPreference(context, "accesstoken"));

                return params;
            }
        };
        // getActivity() is still attached here, since the registration reply calls fetchCart
        // before it finishes the activity.
        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Tries the host as LoginSignup first and, when that cast fails, as LoginGuest; if both fail,
     * the exception is swallowed and nothing happens.
     */
    public void connectGoogle() {
        try {
            ((LoginSignup) getActivity()).connectGooglePlus();
            // The intent is made only by a registration, so it may still be null here.
            if (passCouponValue != null && intent != null) {
                intent.putExtra("passCouponValue", passCouponValue);
            }
        } catch (Exception e) {
            try {
                ((LoginGuest) getActivity()).connectGooglePlus();
                if (passCouponValue != null && intent != null) {
                    intent.putExtra("passCouponValue", passCouponValue);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only GET_ACCOUNTS_PERMISSION is handled; other request codes fall through the switch and are
     * ignored. An empty grantResults, as when the request is cancelled, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GET_ACCOUNTS_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogle();
                } else {
                    Utils.showToast(getActivity(), "Sorry!You cannot login without granting permission.");
                }
                return;
            }
        }

    }
}
