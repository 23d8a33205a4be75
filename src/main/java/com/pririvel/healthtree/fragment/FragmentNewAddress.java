/*
 * Collects a shipping address in a form and either keeps it only in local preferences or posts it
 * to the server, then opens ReviewOrder. The form is filled in initView, prefilled from stored
 * preferences when the host activity was launched with the EDIT extra. Guests take the local-only
 * branch in onClick; other users go through insertAddress, a Volley POST whose getParams reads the
 * EditText values at send time. On a "200" status the same values are written to preferences,
 * addressSaved is set and a Config.ADDRESS_INTENT broadcast lets a listening screen refresh.
 * Coupon extras from the launching intent are forwarded to ReviewOrder on both branches.
 */
package com.pririvel.healthtree.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.ui.ReviewOrder;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNewAddress extends Fragment implements View.OnClickListener {
    EditText txtName, txtPhoneNumber, txtAlterNateNumber, txtAddress, txtAddressLine1, txtAddressLine3, txtEmail,
            txtPinCode, txtCity, txtCountry, txtState;
    Button cmdLogin;
    /**
     * Comes from the host activity's "passCouponValue" extra; when it is null, neither coupon
     * extra is put on the ReviewOrder intent.
     */
    public String couponValue;
    /**
     * Created anew by each insertAddress call and dismissed only by the success or error listener.
     */
    ProgressDialog progressDialog;
    /**
     * Stored account email, kept apart from the form's email: the guest branch writes it back
     * under "email", while the form value goes to "address_email".
     */
    public String email;
    /**
     * Forwarded as "sendInfo" only together with couponValue.
     */
    String sendCouponInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_address, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        txtName = (EditText) v.findViewById(R.id.txtName);
        txtPhoneNumber = (EditText) v.findViewById(R.id.txtContactNumber);
        txtAlterNateNumber = (EditText) v.findViewById(R.id.txtAlternateNumber);
        txtAddress = (EditText) v.findViewById(R.id.txtAddress);
        txtAddressLine1 = (EditText) v.findViewById(R.id.txtAddressOne);
        txtEmail = (EditText) v.findViewById(R.id.txtEmail);
        txtPinCode = (EditText) v.findViewById(R.id.txtPinCode);
        cmdLogin = (Button) v.findViewById(R.id.cmdLogin);
        txtCity = (EditText) v.findViewById(R.id.txtCity);
        txtState = (EditText) v.findViewById(R.id.txtState);
        txtCountry = (EditText) v.findViewById(R.id.txtCountry);
        // Extras are read from the host activity's launch intent, not from fragment arguments, so
        // any activity hosting this fragment must supply them there.
        couponValue = getActivity().getIntent().getStringExtra("passCouponValue");
        sendCouponInfo = getActivity().getIntent().getStringExtra("sendInfo");
        email = Utils.readStrPreference(getActivity(), "email");
        // Default email; replaced with the stored "address_email" when EDIT is set.
        txtEmail.setText(email);
        // The extra defaults to false, so a plain launch shows an empty form apart from the email.
        if (getActivity().getIntent().getBooleanExtra("EDIT", false)) {
            txtAddress.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address1"));
            txtAddressLine1.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address2"));
            txtName.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "name"));
            txtPinCode.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "zip"));
            txtPhoneNumber.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
            txtCity.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "city"));
            txtState.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "state"));
            txtCountry.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "country"));
            txtEmail.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address_email"));
        }
        // Button clicks are routed to onClick below, which switches on the view id.
        cmdLogin.setOnClickListener(this);
    }

    private void insertAddress() {
        String URL_ADDRESS_CREATE = Config.getServerURL() + Config.URL_ADDRESS_CREATE;
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Saving Address...");
        // The dialog cannot be cancelled by back or an outside touch, so it stays up until one of
        // the Volley listeners dismisses it.
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        MySingleton.getInstance(getActivity()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, URL_ADDRESS_CREATE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Save Address Response-" + response.toString());
                        try {
                            JSONObject jsonobject = new JSONObject(response);
                            // getString throws JSONException when the key is missing, which lands
                            // in the catch below; a numeric 200 is coerced to "200", so both forms
                            // pass.
                            String status_code = jsonobject.getString("status_code");

                            if (status_code.equalsIgnoreCase("200")) {
                                Utils.showToast(getActivity(), "Address Saved Successfully.");
                                // Preferences are written only after the server accepts, so the
                                // local copy matches what was sent.
                                Utils.writePreference(getActivity(), "name", txtName.getText().toString());
                                Utils.writePreference(getActivity(), "address_email", txtEmail.getText().toString());
                                Utils.writePreference(getActivity(), "address1", txtAddress.getText().toString());
                                Utils.writePreference(getActivity(), "address2", txtAddressLine1.getText().toString());
                                Utils.writePreference(getActivity(), "city", txtCity.getText().toString());
                                Utils.writePreference(getActivity(), "state", txtState.getText().toString());
                                Utils.writePreference(getActivity(), "country", txtCountry.getText().toString());
                                Utils.writePreference(getActivity(), "zip", txtPinCode.getText().toString());
                                Utils.writePreference(getActivity(), "phone", txtPhoneNumber.getText().toString());
                                // With this flag set, FragmentSaveAddress shows the address panel
                                // instead of its empty state for a non-guest user.
                                Utils.writePreference(getActivity(), "addressSaved", true);
                                Intent broadcastIntent = new Intent("MyCustomIntent");
                                broadcastIntent.putExtra("message", "Custom Intent");
                                // setAction replaces the action given in the constructor, so
                                // receivers filtering on Config.ADDRESS_INTENT get this intent.
                                broadcastIntent.setAction(Config.ADDRESS_INTENT);
                                // Sent through the application context, which is also where
                                // FragmentSaveAddress registers its receiver.
                                getActivity().getApplicationContext().sendBroadcast(broadcastIntent);
                                Intent intent = new Intent(getActivity(), ReviewOrder.class);
                                if (couponValue != null) {
                                    intent.putExtra("couponPassValue", couponValue);
                                    intent.putExtra("sendInfo", sendCouponInfo);
                                }
                                startActivity(intent);
                            } else {
                                Utils.showToast(getActivity(), "Oops.Something Went Wrong!!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), "Oops.Something Went Wrong!!");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showToast(getActivity(), "Oops.Something Went Wrong!!");
                        }
                        // The null and isShowing checks keep a second dismissal from acting on a
                        // dialog that is already gone.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures dismiss the dialog first so the screen is
                        // usable again while the toast shows.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utils.showToast(getActivity(), "Login Details Incorrect.Please Retry!");
                        VolleyLog.d("Error: " + error.getMessage());
                        Log.d(error.getMessage()+","+error.toString());
                    }
                }) {

            /**
             * Form fields sent with the address request
             */
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form-encoded body, so the values are those
                // in the fields at that moment, not at click time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", Utils.readStrPreference(getActivity(), "accesstoken"));
                params.put("email", txtEmail.getText().toString());
                params.put("phone", txtPhoneNumber.getText().toString());
                params.put("shipping_name", txtName.getText().toString());
                params.put("shipping_address_1", txtAddress.getText().toString());
                params.put("shipping_address_2", txtAddressLine1.getText().toString());
                params.put("shipping_city", txtCity.getText().toString());
                params.put("shipping_state", txtState.getText().toString());
                params.put("shipping_country", txtCountry.getText().toString());
                params.put("shipping_zip", txtPinCode.getText().toString());
                // The single name field fills both first and last name, for shipping and billing
                // alike.
                params.put("shipping_firstname", txtName.getText().toString());
                params.put("shipping_lastname", txtName.getText().toString());
                params.put("billing_firstname", txtName.getText().toString());
                params.put("billing_lastname", txtName.getText().toString());
                // Billing fields repeat the shipping values, so one form produces a single address
                // used for both.
                params.put("billing_address_1", txtAddress.getText().toString());
                params.put("billing_address_2", txtAddressLine1.getText().toString());
                params.put("billing_city", txtCity.getText().toString());
                params.put("billing_state", txtState.getText().toString());
                params.put("billing_country", txtCountry.getText().toString());
                params.put("billing_zip", txtPinCode.getText().toString());
                // the access token is left out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                Log.e("Response parameters", loggedParams.toString());
                return params;
            }
        };
        // Enqueued on the app-wide queue; the response listeners run on the main thread, where
        // touching the views is allowed.
        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);

    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cmdLogin:
                // Guests skip the server: no token is sent, addressSaved is not set and no
                // broadcast goes out, so only the local preferences change.
                if (Utils.readBooleanPreference(getActivity().getApplicationContext(), "isGuest")) {
                    Utils.writePreference(getActivity(), "name", txtName.getText().toString());
                    Utils.writePreference(getActivity(), "email", email);
                    Utils.writePreference(getActivity(), "address_email", txtEmail.getText().toString());

                    Utils.writePreference(getActivity(), "address1", txtAddress.getText().toString());
                    Utils.writePreference(getActivity(), "address2", txtAddressLine1.getText().toString());
                    Utils.writePreference(getActivity(), "city", txtCity.getText().toString());
                    Utils.writePreference(getActivity(), "state", txtState.getText().toString());
                    Utils.writePreference(getActivity(), "country", txtCountry.getText().toString());
                    Utils.writePreference(getActivity(), "zip", txtPinCode.getText().toString());
                    Utils.writePreference(getActivity(), "phone", txtPhoneNumber.getText().toString());
                    Intent intent = new Intent(getActivity(), ReviewOrder.class);
                    if (couponValue != null) {
                        intent.putExtra("couponPassValue", couponValue);
                        intent.putExtra("sendInfo", sendCouponInfo);
                    }
                    // Starts ReviewOrder with the same extras as the server branch, straight away
                    // since there is nothing to wait for.
                    startActivity(intent);
                } else {
                    insertAddress();
                }

                break;
        }

    }
}
