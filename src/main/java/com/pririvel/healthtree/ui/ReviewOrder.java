/*
 * Shows the order review screen: the saved shipping address from preferences, one row per cart
 * item, and a price summary. The summary is built from the cart total, reward points, shipping
 * rules and an optional coupon reply passed in the intent. onCreate runs initView, initToolbar and
 * populateUI in that order, because the later two use views and intent extras that initView fills.
 * populateUI sums the rows, then calculateTotal sets the shown total and finalTotal, and
 * fetchCouponInfo may replace them. The pay button runs validateCart, which either sends the user
 * back to the cart or calls executeOrder, whose success opens PaymentActivity with finalTotal.
 */
package com.pririvel.healthtree.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewOrder extends AppCompatActivity {
    private Toolbar toolbar;
    ImageView imgEditAddress;
    Button proPayment;
    TextView lblAddress,lblAddressone, lblCity, lblName, lblPhone, lblState, lblCountry, lblPinCode, lblEmail, lblShippingCharges, lblCouponCharges, lblTotal, lblSubtotal, lblPoints,lblPointsValue, lblCouponValue;
    /**
     * One field serves both validateCart and executeOrder; each call replaces it with a new
     * dialog, and the validate reply dismisses its own dialog before executeOrder creates the
     * next.
     */
    ProgressDialog progressDialog;
    /**
     * Running sum of cart row amounts built by populateUI, plus shipping when the sum is below the
     * free-shipping threshold; populateUI adds to it without resetting it. When calculateTotal
     * runs, it overwrites the labels this value fed.
     */
    private double totalAmount = 0.00;
    /**
     * Last computed shipping charge, written by calculateTotal and by the points branch of
     * fetchCouponInfo.
     */
    double shippingCharges = 0.00;
    LinearLayout layoutParent;
    /**
     * Amount handed to PaymentActivity; calculateTotal sets it, and fetchCouponInfo overwrites it
     * once a coupon is accepted.
     */
    private double finalTotal = 0.00;
    /**
     * Coupon-adjusted total; calculateTotal starts it at the plain total, and fetchCouponInfo's
     * no-points branch replaces it once the coupon is accepted.
     */
    private double couponTotal = 0.00;
    /**
     * Coupon discount parsed from the reply's deducted_amount; it stays 0.0 unless fetchCouponInfo
     * gets responsecode 1000, and executeOrder sends it as discounted_price.
     */
    private double Deduct = 0.00;
    /**
     * Coupon code from the couponPassValue extra; null when the screen opens without one, which
     * the edit-address handler checks before forwarding it.
     */
    private String couponValue;
    /**
     * JSON coupon reply from the sendInfo extra, read only when couponPassValue is also present;
     * populateUI hands it to fetchCouponInfo.
     */
    String sendCouponInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_order);

        // initView must come first: it binds the views and reads the coupon extras that
        // initToolbar and populateUI use.
        initView();
        initToolbar();

        populateUI();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home id is the up arrow that initToolbar enables.
        if (item.getItemId() == android.R.id.home) {
            // Back to the address screen that opened this one.
            finish();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private void populateUI()
    {
        // These labels show the same preference values that executeOrder later sends as the
        // shipping and billing fields.
        lblAddress.setText(Utils.readStrPreference(getApplicationContext(), "address1"));
        lblAddressone.setText(Utils.readStrPreference(getApplicationContext(), "address2"));
        lblName.setText(Utils.readStrPreference(getApplicationContext(), "name"));

        lblPinCode.setText(Utils.readStrPreference(getApplicationContext(), "zip"));
        lblPhone.setText(Utils.readStrPreference(getApplicationContext(), "phone"));
        lblCity.setText(Utils.readStrPreference(getApplicationContext(), "city"));
        lblState.setText(Utils.readStrPreference(getApplicationContext(), "state"));
        lblCountry.setText(Utils.readStrPreference(getApplicationContext(), "country"));
        lblEmail.setText(Utils.readStrPreference(getApplicationContext(), "address_email"));

        // The subtotal and total labels are bound here rather than in initView, so calculateTotal
        // can only run after this point.
        lblSubtotal = (TextView) findViewById(R.id.lblSubtotal);
        lblTotal = (TextView) findViewById(R.id.lblTotal);

        CartItem cartItem = new CartItem(getApplicationContext());


        // The cart store is opened for the reads below and closed only after the try block, so an
        // exception in the pricing code still reaches the close call.
        cartItem.open();


        List<CartItem> cartList = cartItem.getAllCartItems(getApplicationContext());


        // A null list adds no rows and leaves the subtotal at 0.0.
        if (cartList != null) {
            for (int i = 0; i < cartList.size(); i++) {
                CartItem curItem = cartList.get(i);
                View cartRowView = inflateCartRow(curItem);
                layoutParent.addView(cartRowView);

                // Each row's amount is added as it is, e.g. rows of 250.0 and 150.0 make
                // totalAmount 400.0.
                totalAmount = totalAmount + curItem.getAmount();

            }
        }
        // Provisional labels: calculateTotal replaces both when the pricing code below finishes,
        // and they stay only if something in the try block throws.
        lblSubtotal.setText("Rs. " + (totalAmount));
        lblTotal.setText("Rs. " + (totalAmount));


        try {
            String shippingcharges = Utils.readStrPreference(getApplicationContext(), "shippingcharges");
            String freeshipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");
            // Double.parseDouble throws when the preference does not hold a number; the catch then
            // skips calculateTotal and the provisional labels remain.
            double freeShip = Double.parseDouble(freeshipping);
            Log.e("comp", "comp" + freeShip + totalAmount);

            // With a threshold of 500.0 and a sum of 400.0, the raw shippingcharges text is shown
            // and added to totalAmount; at 500.0 or more, no shipping is shown. calculateTotal
            // overwrites this label text.
            if (totalAmount < freeShip)
            {
                Log.e("comp", "comp1" + shippingcharges + totalAmount);
                lblShippingCharges.setText(shippingcharges);

                totalAmount = totalAmount + Double.parseDouble(shippingcharges);
            }
           else
            {
                lblShippingCharges.setText("Rs. 0.0");
                Log.e("comp", "comp2" + shippingcharges+totalAmount);
            }

            calculateTotal();

        } catch (Exception e) {
            e.printStackTrace();
        }

        cartItem.close();

        // The coupon reply is applied after calculateTotal, so its totals overwrite the plain
        // ones; without a sendInfo extra the plain totals stand.
        if(getIntent().getStringExtra("sendInfo") != null){
            fetchCouponInfo(sendCouponInfo);
        }

    }

    /**
     * Builds one review row for a cart item from the cart_review_row layout, filled with quantity,
     * name, description and amount; the caller adds it to layoutParent. Inflating with a null
     * parent returns the row's own root view.
     */
    private View inflateCartRow(CartItem curItem) {

        final LinearLayout cartRowView = (LinearLayout) getLayoutInflater().inflate(R.layout.cart_review_row, null);


        TextView lblItemName = (TextView) cartRowView.findViewById(R.id.lblItemName);

        TextView lblDescription = (TextView) cartRowView.findViewById(R.id.lblDescription);
        TextView lblItemQty = (TextView) cartRowView.findViewById(R.id.lblItemQty);
        TextView lblPrice = (TextView) cartRowView.findViewById(R.id.lblPrice);

        lblItemQty.setText("Qty - " + curItem.getQty());

        lblItemName.setText(curItem.getItemname());

        lblDescription.setText(curItem.getDescription());


        // The amount is shown as the raw double, e.g. 250.0 prints as "Rs. 250.0".
        lblPrice.setText("Rs. " + curItem.getAmount());

        return cartRowView;
    }

    /**
     * Uses the toolbar bound in initView, so it must run after that; the up button it enables is
     * handled in onOptionsItemSelected.
     */
    private void initToolbar() {
        if (toolbar != null) {
            toolbar.setTitle("Review Your Order");
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Binds every view, decides whether the coupon and points rows are visible, and wires the
     * edit-address and pay click handlers.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_revieworder);
        imgEditAddress = (ImageView) findViewById(R.id.editView);
        proPayment = (Button) findViewById(R.id.proPayment);
        lblAddress = (TextView) findViewById(R.id.lblAddress);
        lblAddressone = (TextView) findViewById(R.id.lblAddressone);
        lblCity = (TextView) findViewById(R.id.lblCity);
        lblName = (TextView) findViewById(R.id.lblName);
        lblPhone = (TextView) findViewById(R.id.lblPhone);
        lblState = (TextView) findViewById(R.id.lblState);
        lblCountry = (TextView) findViewById(R.id.lblCountry);
        lblPinCode = (TextView) findViewById(R.id.lblPinCode);
        lblEmail = (TextView) findViewById(R.id.lblEmail);
        lblShippingCharges = (TextView) findViewById(R.id.lblShippingCharges);
        lblCouponCharges = (TextView) findViewById(R.id.lblCouponCharges);
        lblCouponValue = (TextView) findViewById(R.id.lblCouponValue);
        lblPoints = (TextView) findViewById(R.id.lblPoints);
        lblPointsValue = (TextView) findViewById(R.id.lblPointsValue);

        layoutParent = (LinearLayout) findViewById(R.id.layoutParent);

        // Coupon mode is keyed on the couponPassValue extra; the same check in calculateTotal and
        // executeOrder decides the coupon total and the coupon parameters. Without the extra, the
        // coupon rows are hidden.
        if(getIntent() != null && getIntent().hasExtra("couponPassValue")){
            couponValue = getIntent().getStringExtra("couponPassValue");
            sendCouponInfo = getIntent().getStringExtra("sendInfo");
            Log.e("info", "info"+sendCouponInfo);
        }
        else{
            lblCouponCharges.setVisibility(View.GONE);
            lblCouponValue.setVisibility(View.GONE);
        }

        // Points rows start hidden here and are shown again by calculateTotal or fetchCouponInfo
        // when pointsApplied is set.
        if(!Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")){
            lblPoints.setVisibility(View.GONE);
            lblPointsValue.setVisibility(View.GONE);
        }

        imgEditAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before leaving, because accepting replaces the whole task with the address
                // screen.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ReviewOrder.this, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle("HealthTree");
                alertDialogBuilder.setIcon(R.drawable.alert_icon);
                alertDialogBuilder
                        .setMessage("Want to edit/change your shipping address....");


                alertDialogBuilder.setPositiveButton("OK",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                Intent editAddressIntent;


                                editAddressIntent = new Intent(ReviewOrder.this, ShipAddress.class);


                                // The coupon code and reply go along under passCouponValue and
                                // sendInfo only when a coupon is active on this screen.
                                editAddressIntent.putExtra("EDIT", true);
                                       if (couponValue != null){
                                           editAddressIntent.putExtra("passCouponValue", couponValue);
                                           editAddressIntent. putExtra("sendInfo",sendCouponInfo);
                                       }

                                // NEW_TASK together with CLEAR_TASK clears the current task, so
                                // this screen and everything behind it close and the address
                                // screen becomes the only one.
                                editAddressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(editAddressIntent);
                            }
                        });

                alertDialogBuilder.setNegativeButton("Cancel",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

        proPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 // Ordering goes through cart validation first; in this class executeOrder is
                 // called only from validateCart's reply.
                 validateCart();

            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();

        try {

        // The analytics session begins here and ends in onStop; any failure is printed and
        // ignored, so the screen keeps working.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }catch (Exception e){
        e.printStackTrace();
    }
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
        FlurryAgent.onEndSession(this);
} catch (Exception e) {
        e.printStackTrace();
    }
     }
    /**
     * Recomputes the summary from the stored cart: subtotal, points deduction, shipping and total,
     * and stores the results in shippingCharges, couponTotal and finalTotal. For example, a cart
     * of 400.0 with 50 points applied and a 500.0 threshold leaves 350.0, which earns shipping, so
     * a shippingcharges value of 40.0 gives a total of 390.0.
     */
    private void calculateTotal() {


        double cartTotal = CartItem.GetCartTotal(getApplicationContext());
        lblSubtotal.setText("Rs. " + cartTotal);


        if(Utils.readBooleanPreference(getApplicationContext(),"pointsApplied")) {

            lblPointsValue.setVisibility(View.VISIBLE);
            lblPoints.setVisibility(View.VISIBLE);

            lblPointsValue.setText("- Rs" + Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));
            // Points are taken off before the shipping check, so they can pull a cart below the
            // free-shipping threshold. Double.valueOf throws if totalPointsApplied does not hold a
            // number, and populateUI's catch then absorbs it.
            cartTotal = cartTotal - Double.valueOf(Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));

        }



        String strFreeShipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");
        double freeShipping = Double.parseDouble(strFreeShipping);

        // A total of zero or less gets no shipping, for example when points cover the whole cart;
        // only a positive total under the threshold is charged.
        if (0 < cartTotal && cartTotal < freeShipping) {
            shippingCharges = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "shippingcharges"));
        } else {
            shippingCharges = 0.00;
        }


        // This replaces the shipping text that populateUI set.
        lblShippingCharges.setText("Rs. " + shippingCharges);

        // Rounds the value to two decimals by formatting and parsing it again, e.g. 1234.5 becomes
        // "1234.50" and then 1234.5. The symbols are US ones so that Double.valueOf can read the
        // text back whatever the device locale.
        DecimalFormat df = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
        cartTotal  = Double.valueOf(df.format(cartTotal));

        // In coupon mode, the total comes from couponTotal, which starts as this calculation;
        // fetchCouponInfo runs next and replaces it when the coupon is accepted.
        couponTotal = shippingCharges + cartTotal;
        if(getIntent() != null && getIntent().hasExtra("couponPassValue")){
            finalTotal = couponTotal;

        }else{
            finalTotal = shippingCharges + cartTotal;

        }
        // Rounded again so that the label and PaymentActivity both get the two-decimal value.
        finalTotal = Double.valueOf(df.format(finalTotal));
        lblTotal.setText("Rs. " + finalTotal);
    }


    /**
     * Creates the order on the server. On status_code "200", it stores order_id and trans_id in
     * preferences and opens PaymentActivity with finalTotal. Any other status, or a malformed reply,
     * closes the dialog and tells the user the order was not placed.
     */
    public void executeOrder() {



        // The endpoint is the configured server URL followed by the checkout path.
        String URL_CHECKOUT = Config.getServerURL() + Config.URL_CHECKOUT;


        // The dialog cannot be cancelled, so the screen stays blocked until one of the two
        // listeners dismisses it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setTitle("Loading....");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        MySingleton.getInstance(this.getApplicationContext()).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_CHECKOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("checkout response", response.toString());

                        try {

                            JSONObject jsonObject = new JSONObject(response);

                            // A JSONException here, for example a missing key, is reported like a
                            // refusal. The dialog is still dismissed below, and no payment screen opens.
                            if (jsonObject.getString("status_code").equalsIgnoreCase("200")){

                            String order_no = jsonObject.getString("order_id");
                            String trans_id = jsonObject.getString("trans_id");

                            // The order id and transaction id are saved under ordernumber and
                            // trans_id before PaymentActivity starts.
                            Utils.writePreference(getApplicationContext(), "ordernumber", order_no);
                            Utils.writePreference(getApplicationContext(), "trans_id", trans_id);
                                Log.e( "TransID-"+trans_id);



                            Intent payIntent = new Intent(ReviewOrder.this, PaymentActivity.class);

                            // finalTotal is passed as text, e.g. 390.0 becomes "390.0".
                            payIntent.putExtra("finalTotal",String.valueOf(finalTotal));
                                Log.e("data", "data"+finalTotal);
                            startActivity(payIntent);
                            } else {
                                Utils.showToast(getApplicationContext(), "Your order could not be placed. Please Retry!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showToast(getApplicationContext(), "Your order could not be placed. Please Retry!");
                        }

                        // Runs after both the success and the refusal paths, so the dialog closes
                        // however the reply parses.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley network and HTTP errors land here; the dialog is closed before
                        // the message is shown.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        error.printStackTrace();
                        Log.e( Utils.readStrPreference(getApplicationContext(), "cart_id"));
                        Utils.showToast(getApplicationContext(), "Login Details Incorrect.Please Retry!");
                        Log.d(error.getMessage()+ ',' + error.toString());
                    }
                }) {
            // Volley calls this when it builds the POST body, so every value is read from
            // preferences at send time rather than when executeOrder is called.
            @SuppressWarnings("deprecation")
            @Override
            protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();

                // Guests send cartid and signed-in users send accesstoken, each used as both token
                // and cart_id; this branch tests isGuest, while validateCart tests isLogged.
                if (Utils.readBooleanPreference(getApplicationContext(), "isGuest")) {
                    params.put("token", Utils.readStrPreference(getApplicationContext(), "cartid"));
                    params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "cartid"));
                } else {

                    params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                    params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                }

                String email =Utils.readStrPreference(getApplicationContext(), "address_email");
                // A null or empty address email falls back to the account email preference.
                if (email == null || email.isEmpty()){
                    email =Utils.readStrPreference(getApplicationContext(), "email");
                }
                params.put("email",email );
                Log.e(email);
                params.put("phone", Utils.readStrPreference(getApplicationContext(), "phone"));
                Log.e( "phone"+Utils.readStrPreference(getApplicationContext(), "phone"));
                params.put("shipping_name", Utils.readStrPreference(getApplicationContext(), "name"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "name"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "address1"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "address2"));
                params.put("shipping_address_1",Utils.readStrPreference(getApplicationContext(), "address1"));
                params.put("shipping_address_2", Utils.readStrPreference(getApplicationContext(), "address2"));
                params.put("shipping_city", Utils.readStrPreference(getApplicationContext(), "city"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "city"));
                params.put("shipping_state",Utils.readStrPreference(getApplicationContext(), "state"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "state"));
                params.put("shipping_country", Utils.readStrPreference(getApplicationContext(), "country"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "country"));
                params.put("shipping_zip", Utils.readStrPreference(getApplicationContext(), "zip"));
                Log.e( Utils.readStrPreference(getApplicationContext(), "zip"));
                // Billing fields repeat the shipping address, and the single name value fills both
                // the first and the last name.
                params.put("billing_firstname", Utils.readStrPreference(getApplicationContext(), "name"));
                params.put("billing_lastname", Utils.readStrPreference(getApplicationContext(), "name"));
                params.put("billing_address_1", Utils.readStrPreference(getApplicationContext(), "address1"));
                params.put("billing_address_2", Utils.readStrPreference(getApplicationContext(), "address2"));
                params.put("billing_city", Utils.readStrPreference(getApplicationContext(), "city"));
                params.put("billing_state", Utils.readStrPreference(getApplicationContext(), "state"));
                params.put("billing_country", Utils.readStrPreference(getApplicationContext(), "country"));
                params.put("billing_zip", Utils.readStrPreference(getApplicationContext(), "zip"));
                // The payment method, platform and order status are the same fixed values for
                // every order.
                params.put("payment_method", "COD");
                params.put("os", "android");
                params.put("order_status","create");
                   if (Utils.readBooleanPreference(getApplicationContext(),"pointsApplied"))
                {
                    params.put("points_applied",Utils.readStrPreference(getApplicationContext(), "totalPointsApplied" ));
                }

                // In coupon mode the code and Deduct go along; Deduct is 0.0 unless
                // fetchCouponInfo accepted the coupon.
                if(getIntent() != null && getIntent().hasExtra("couponPassValue")) {
                    params.put("couponcode", couponValue);
                    params.put("discounted_price", String.valueOf(Deduct));
                }

                Log.e( "checkout parameter", params.toString());
                return params;
            }
        };


        // The request joins the shared Volley queue, and both listeners run on the main thread,
        // which is Volley's default delivery.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Applies a coupon reply, given as a JSON string, on top of the totals from calculateTotal.
     * The reply needs responsecode and msg, or a JSONException is caught and nothing changes; an
     * od object supplies deducted_amount and shipping. Only responsecode 1000 changes the totals,
     * and any other code just shows msg.
     */
    public void fetchCouponInfo(String strresponse){
        try {
            JSONObject response = new JSONObject(strresponse);

            String apiresponse = response.getString("responsecode");
            String Message = response.getString("msg");
            String deductedValue = "";
            String Shipping = "";

            if (response.has("coupondata")){
                   JSONObject couponDataObject = response.getJSONObject("coupondata");
                   couponDataObject.getString("coupon_code");
            }

            if(response.has("od")){
                JSONObject odObject = response.getJSONObject("od");
                deductedValue = odObject.getString("deducted_amount");
                Shipping = odObject.getString("shipping");
            }

             // Starts again from the stored cart total, not from the displayed total, so the
             // points and shipping are applied again below.
             double cartTotal = CartItem.GetCartTotal(getApplicationContext());
             String freeshipping = Utils.readStrPreference(getApplicationContext(), "freeshipping");
             double freeShipping = Double.parseDouble(freeshipping);

            if (apiresponse.equalsIgnoreCase("1000")){

                lblCouponCharges.setText("- Rs."+deductedValue);
                Deduct = Double.parseDouble(deductedValue);

                double couponShipping =  Double.parseDouble(Shipping);
                // For example, a cart of 600.0 with a deducted_amount of 150.0 leaves 450.0.
                cartTotal = cartTotal - Deduct;

                if(Utils.readBooleanPreference(getApplicationContext(), "pointsApplied")){

                    // With points, shipping is worked out locally by the same rule as
                    // calculateTotal, using the stored threshold and charge rather than the
                    // reply's shipping value. For example, 450.0 less 50 points is 400.0, which is
                    // under a 500.0 threshold, so shippingcharges is added.
                    cartTotal = cartTotal - Double.valueOf(Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));
                           try {

                               freeShipping = Double.parseDouble(freeshipping);
                        if (0 < cartTotal && cartTotal < freeShipping) {
                            shippingCharges = Double.parseDouble(Utils.readStrPreference(getApplicationContext(), "shippingcharges"));
                        } else {
                            shippingCharges = 0.00;
                            }


                       }catch (Exception e){
                        e.printStackTrace();
                          }
                            lblPointsValue.setVisibility(View.VISIBLE);
                            lblPoints.setVisibility(View.VISIBLE);
                            lblPointsValue.setText("- Rs." + Utils.readStrPreference(getApplicationContext(), "totalPointsApplied"));
                            lblShippingCharges.setText("Rs. " + shippingCharges);
                            DecimalFormat df = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
                            cartTotal = Double.valueOf(df.format(cartTotal));

                             // The total with shipping is both shown and what PaymentActivity
                             // receives.
                             finalTotal   =  shippingCharges + cartTotal;
                            lblTotal.setText("Rs. " + finalTotal);

                }
                else{
                      // Without points, the reply's shipping value is added when the discounted
                      // total is under the threshold, e.g. 450.0 plus 40.0 gives 490.0; at or
                      // above it, the shipping label keeps calculateTotal's text.
                      if (cartTotal < freeShipping){
                          cartTotal = cartTotal + couponShipping;
                         lblShippingCharges.setText("Rs. " + Shipping);
                        }

                 finalTotal = cartTotal;
                 couponTotal = cartTotal;


                 DecimalFormat df = new DecimalFormat("00.00", new DecimalFormatSymbols(Locale.US));
                 cartTotal  = Double.valueOf(df.format(cartTotal));

                lblTotal.setText("Rs. " + cartTotal);
                // finalTotal ends as the rounded value, which is what PaymentActivity receives.
                finalTotal = cartTotal;

                Utils.showToast(this, Message.toString());
                   }
            }
                else{
                // A refused coupon leaves every total and Deduct as they were and only shows the
                // server message.
                Utils.showToast(this, Message.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether any cart product changed price or ran out of stock before the order
     * is created. A status_code of 200 with both lists empty goes on to executeOrder; otherwise
     * the user is sent to ShoppingCartActivity with the lists as JSON text, and this screen
     * finishes.
     */
    public void validateCart(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String URL_VALIDATE_CART = Config.getServerURL() + Config.URL_VALIDATE_CART;

        MySingleton.getInstance(this.getApplicationContext()).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_VALIDATE_CART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The dialog is closed first, since executeOrder opens a new one in the
                        // same field.
                        progressDialog.dismiss();

                        Log.e("validate","validate"+response.toString());

                        try {

                            JSONObject jsonObject = new JSONObject(response);


                            // Any other status only closes the dialog; a missing list raises a
                            // JSONException, which the catch logs.
                            if (jsonObject.getString("status_code").equals("200")){

                                JSONArray arrayPrice = jsonObject.getJSONArray("price_changed_products");
                                JSONArray arrayOut = jsonObject.getJSONArray("out_of_stock_products");

                                // Two empty lists mean the cart still matches, so the order is
                                // created.
                                if (arrayOut.length() == 0 && arrayPrice.length() == 0){
                                    executeOrder();
                                }

                               // Both lists go to one cart screen: with products out of stock,
                               // that intent carries the price changes too.
                               if (arrayOut.length() > 0){
                                   Log.e("validate","out");

                                   Intent shoppingCart = new Intent(ReviewOrder.this, ShoppingCartActivity.class);
                                   shoppingCart.putExtra("out",arrayOut.toString());
                                   shoppingCart.putExtra("change",arrayPrice.toString());
                                   startActivity(shoppingCart);
                                   finish();

                               }
                                    else if (arrayPrice.length() > 0){

                                        // With only price changes, the cart screen gets just the
                                        // change list.
                                        Log.e("validate","change");
                                        Intent shoppingCart = new Intent(ReviewOrder.this, ShoppingCartActivity.class);
                                        shoppingCart.putExtra("change",arrayPrice.toString());
                                        startActivity(shoppingCart);
                                        finish();

                                    }

                            }
                        } catch (JSONException e) {
                            Log.e("validate","validate"+e);
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors close the dialog and show a retry message; no order is
                        // created.
                        progressDialog.dismiss();
                        Utils.showToast(getApplicationContext(), "Login Details Incorrect.Please Retry!");
                        Log.e("validate",error.getMessage() + ',' + error.toString());
                    }
                }) {
            // cart_id comes from accesstoken when isLogged is set and from cartid otherwise, read
            // when Volley builds the body.
            @SuppressWarnings("deprecation")
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                if (Utils.readBooleanPreference(getApplicationContext(), "isLogged")){

                    params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                }
                else {
                    params.put("cart_id", Utils.readStrPreference(getApplicationContext(), "cartid"));
                }

                return params;
            }
        };


        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);


    }


}
