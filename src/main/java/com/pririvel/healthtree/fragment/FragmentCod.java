/*
 * Shows the cash-on-delivery payment step and places the order. When the view is built it counts
 * the local cart rows and stores the cart total and count in preferences. It then starts an
 * asynchronous shipping-charge request and renders a summary from the row count and the launching
 * intent's finalTotal extra. The order button posts a checkout confirmation, and a "200" reply
 * updates the order number, wallet or guest data and coupon preferences, opens PlacedOrder,
 * empties the cart and finishes the host activity. The cartItem connection opened in initView is
 * shared with the success handler and closed in onDestroyView.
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
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.ui.PlacedOrder;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCod extends Fragment {

    TextView lblPaymentSummary;
    Button cmdOrder;

    /**
     * numItems counts cart rows rather than summing quantities, itemsTotal is the sum of row
     * amounts, and shippingCharges changes only when shipping data is handled.
     */
    int              numItems = 0;
    double           itemsTotal = 0;
    double           shippingCharges = 0;
    /**
     * Total handed over by the launching activity as a string extra, and the figure the summary
     * displays.
     */
    private String   finalTotal;

    CartItem cartItem;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_cod, container, false);
        initView(v);
        Log.e("CartID--"+ Utils.readStrPreference(getActivity(),"cartid"));
        return v;
    }


    public void initView(View v)
    {
        lblPaymentSummary = (TextView) v.findViewById(R.id.lblPaymentSummary);
        cmdOrder = (Button) v.findViewById(R.id.cmdOrder);

        // This connection stays open until the view is destroyed. The checkout success handler
        // uses it to clear the cart.
        cartItem = new CartItem(getActivity());
        cartItem.open();
        List<CartItem> cartItems = cartItem.getAllCartItems(getActivity());
        // A row with qty 3 still counts as one item here.
        numItems = cartItems.size();
        // GetCartTotal opens a second, independent connection through its own helper to sum the
        // stored row amounts.
        itemsTotal = CartItem.GetCartTotal(getActivity().getApplicationContext());

        // "itemstotal" first holds the cart sum but is overwritten a few lines below with
        // finalTotal, so calculateTotal later compares finalTotal against the free-shipping
        // threshold.
        Utils.writePreference(getActivity(), "itemstotal", String.valueOf(itemsTotal));
        Utils.writePreference(getActivity(), "cartcount",String.valueOf(numItems));

        // Volley delivers the response on the main thread after this method returns, so the
        // preference writes below always happen before the response is handled.
        fetchShippingCharges();

        // Null when the intent carries no such extra, in which case String.valueOf shows the text
        // "null" in the summary.
        finalTotal = getActivity().getIntent().getStringExtra("finalTotal");
        Utils.writePreference(getActivity(), "itemstotal",finalTotal);

        Log.e("data","data"+finalTotal+" "+itemsTotal+" "+numItems);
        Log.e("no","no"+Utils.readStrPreference(getActivity().getApplicationContext(),"phone"));

        // codPaymentText is filled with the row count and the final total, both passed as strings.
        lblPaymentSummary.setText(String.format(getActivity().getResources().getString(R.string.codPaymentText), String.valueOf(numItems), String.valueOf(finalTotal)));

        cmdOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               executeCheckout();
            }
        });
    }



    //GA Code for Ecommerce tracking

    private void sendEcommerceData(String transactionId)
    {

        // Uses its own connection, leaving the fragment's shared cartItem untouched, and reads the
        // cart before the success handler empties it.
        CartItem cartItem = new CartItem(getActivity().getApplicationContext());
        cartItem.open();

        List<CartItem> cartItemList = cartItem.getAllCartItems(getActivity().getApplicationContext());

        for(int i=0;i<cartItemList.size();i++) {

            CartItem curCartItem = cartItemList.get(i);

            // Each row becomes a Product built from the row's id, name, rate and quantity. It is
            // paired with a purchase action under the given transaction id whose revenue is that
            // row's amount, with tax and shipping set to zero.
            Product product = new Product().setId(String.valueOf(curCartItem.getId())).setName(curCartItem.getItemname()).setPrice(curCartItem.getRate())
                    .setQuantity(curCartItem.getQty());

            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).
                    setTransactionId(transactionId).
                    setTransactionAffiliation("HealthTreeApp").
                    setTransactionRevenue(curCartItem.getAmount()).setTransactionTax(0).setTransactionShipping(0);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product)
                    .setProductAction(productAction);
        }
        cartItem.close();


    }

    /**
     * The progress dialog cannot be dismissed by back or outside touches, so the screen stays
     * blocked until a response or error handler dismisses it.
     */
    private void executeCheckout()
    {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        // Captured as finals so getParams sends the same order number and transaction id that are
        // built into the URL.
        final String orderNumber = Utils.readStrPreference(getActivity(),"ordernumber");
        final String transID = Utils.readStrPreference(getActivity().getApplicationContext(),"trans_id");

        String cartID = Utils.readStrPreference(getActivity().getApplicationContext(),"cartid");
        // Order number, transaction id, cart id and the payment method "COD" are passed to
        // String.format in that order against Config.URL_CHECKOUT_CONFIRM.
        String URL_CHECKOUT =  String.format(Config.getServerURL()+
                Config.URL_CHECKOUT_CONFIRM,orderNumber,Utils.readStrPreference(getActivity().getApplicationContext(),"trans_id"),cartID,"COD");
        Log.e("CheckoutURL-"+ URL_CHECKOUT);
        MySingleton.getInstance(getActivity()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_CHECKOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissing first releases the screen for every reply, whatever its
                        // status.
                        progressDialog.dismiss();
                        Log.d(response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a "200" status acts. Any other status leaves the cart and
                            // preferences unchanged and tells the user; so does a malformed reply.
                            if (jsonObject.getString("status_code").equalsIgnoreCase("200")) {

                                // The server's order number replaces the stored one and serves as
                                // the transaction id for the ecommerce data below.
                                String order_no = jsonObject.getString("order_no");
                                Utils.writePreference(getActivity(), "ordernumber", order_no);

                                // Read before the guest branch calls Utils.clearData, so the phone
                                // handed to PlacedOrder is the value stored when the order was
                                // confirmed.
                                String number = Utils.readStrPreference(getActivity().getApplicationContext(), "phone");

                                if (!Utils.isGuest(getActivity().getApplicationContext()))
                                {
                                    // Registered users get the earned points added to the stored
                                    // wallet, so a wallet of "120.0" with points_earned "15" is
                                    // stored as "135.0".
                                    double points_earned = Double.valueOf(jsonObject.getString("points_earned"));
                                    double points_applied = Double.valueOf(jsonObject.getString("points_applied"));


                                    String pointsString = Utils.readStrPreference(getActivity().getApplicationContext(), "current_wallet");

                                    double points = Double.valueOf(pointsString);
                                    points = points + points_earned;


                                    Utils.writePreference(getActivity().getApplicationContext(), "current_wallet", String.valueOf(points));

                                    // Resets the points-redemption state that belonged to the
                                    // finished cart.
                                    Utils.writePreference(getActivity().getApplicationContext(), "pointsApplied", false);
                                    Utils.writePreference(getActivity().getApplicationContext(), "totalPointsApplied", "");
                                    Utils.writePreference(getActivity().getApplicationContext(), "cartTotalPoints", "");
                                }
                                else
                                {
                                    Utils.clearData(getActivity().getApplicationContext());
                                }


                                Log.e("reason","id");


                                // Coupon state is reset for guests and registered users alike.
                                Utils.writePreference(getActivity().getApplicationContext(), "couponApplied", false);
                                Utils.writePreference(getActivity().getApplicationContext(), "couponCode", "");



                                // Must run before clearCart below, because it reads the cart rows
                                // to build the product data.
                                sendEcommerceData(order_no);

                                Intent intent = new Intent(getActivity(), PlacedOrder.class);
                                intent.putExtra("PHONE",number);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear all activities and start new task
                                startActivity(intent);

                                // Uses the connection opened in initView; the cart is emptied only
                                // after the order is confirmed and the confirmation screen has
                                // been launched.
                                cartItem.clearCart();
                                getActivity().finish();

                            } else {
                                Utils.showToast(getActivity(), "Your order could not be placed. Please Retry!");
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            Utils.showToast(getActivity(), "Your order could not be confirmed. Please contact us before ordering again.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors and timeouts end here, and because the retry policy below
                    // allows no retries, one failure ends the attempt with the cart kept.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        Log.e(Utils.readStrPreference(getActivity(),"cart_id"));
                        Utils.showToast(getActivity(), "Login Details Incorrect.Please Retry!");
                        Log.d(error.getMessage() + "," + error.toString());
                    }
                }
        )  {

            //If there are Request Parameters
            @Override
            protected Map<String, String> getParams() {
                // Guests send the stored cart id as both token and cart_id, while registered users
                // send the access token in both fields.
                Map<String, String> params = new HashMap<String, String>();

                if (Utils.readBooleanPreference(getActivity().getApplicationContext(),"isGuest"))
                {
                    params.put("token", Utils.readStrPreference(getActivity(),"cartid"));
                    params.put("cart_id", Utils.readStrPreference(getActivity(),"cartid"));
                }
                else {
                    params.put("token", Utils.readStrPreference(getActivity(),"accesstoken"));
                    String accessToken = Utils.readStrPreference(getActivity(),"accesstoken");
                    params.put("cart_id", accessToken);
                }

                params.put("order_id", orderNumber);
                params.put("payment_method", "COD");
                params.put("trans_id",transID);
                return params;
            }
        };


        // This is a 30-second timeout with no retry: the confirmation places the order, so a slow
        // server must not receive the POST twice.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }


    //Method to Fetch Shipping Charges
    private void fetchShippingCharges()
    {
        // The response handler stores ship_charges and free_ship_amount as text in preferences,
        // parses them back and then recomputes the shipping charge in calculateTotal.
        String URL_FETCH_SHIPPING_CHARGES = Config.getServerURL() + Config.URL_FETCH_SHIPPING_CHARGES;


        MySingleton.getInstance(getActivity()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_FETCH_SHIPPING_CHARGES,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(response.toString());

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException if either key is missing, in which
                            // case nothing is stored and the summary is not recomputed.
                            String strShippingCharges = jsonObject.getString("ship_charges");
                            String freeShipping = jsonObject.getString("free_ship_amount");

                            Utils.writePreference(getActivity(), "shippingcharges", strShippingCharges);
                            Utils.writePreference(getActivity(), "freeshipping", freeShipping);

                            // A non-numeric stored value throws before calculateTotal runs,
                            // leaving shippingCharges unchanged; GetCartTotal here opens yet
                            // another connection.
                            try {
                                String GetShippingCharges = Utils.readStrPreference(getActivity(), "shippingcharges");
                                String GetFreeShipping = Utils.readStrPreference(getActivity(), "freeshipping");

                                double PlaceOrderTotal = CartItem.GetCartTotal(getActivity());
                                double FreeShipping = Double.parseDouble(GetFreeShipping);
                                shippingCharges = Double.parseDouble(GetShippingCharges);

                                calculateTotal();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Utils.showToast(getActivity(), "Login Details Incorrect.Please Retry!");
                        VolleyLog.d("Error: " + error.getMessage());
                        Log.d(error.getMessage() + "," + error.toString());
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Sends only the stored access token, whatever the guest status.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", Utils.readStrPreference(getActivity(), "accesstoken"));

                return params;
            }
        };

        // add it to the RequestQueue
        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    // Method to Calculate Grand Total
    private void calculateTotal()
    {
        // Shipping is charged only when the stored total is positive and below the free-shipping
        // threshold. With free_ship_amount 500, a total of 350 takes the stored ship_charges,
        // while 600 or 0 gives 0.
        String strPlaceTotal = Utils.readStrPreference(getActivity(), "itemstotal");
        String strFreeShipping = Utils.readStrPreference(getActivity(), "freeshipping");

        try {
            double freeShipping = Double.parseDouble(strFreeShipping);
            double placeTotal = Double.parseDouble(strPlaceTotal);

            if ((0 < placeTotal) && (placeTotal < freeShipping))
                shippingCharges = Double.parseDouble(Utils.readStrPreference(getActivity(), "shippingcharges"));
            else
                shippingCharges = 0;
        } catch (Exception ex) {
            // A null or non-numeric preference lands here, leaving shippingCharges at its earlier
            // value while the summary is still redrawn.
            ex.printStackTrace();
        }

        // Redraws the summary from numItems and finalTotal.
        lblPaymentSummary.setText(String.format(getActivity().getResources().getString(R.string.codPaymentText), String.valueOf(numItems), String.valueOf(finalTotal)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the open() in initView.
        cartItem.close();
    }
}
