/*
 * Shows one past order: the header labels come straight from the launching Intent, while the item
 * rows are fetched from the server by order id and each row is inflated and added to a
 * LinearLayout. onCreate must run init before fetchOrderDetail, because the fetch reads the token
 * and order id that init stores, and its response handler adds rows to the layout that init looks
 * up. Each row has an add-to-cart button that, after a confirmation dialog, posts either a
 * quantity update or a new item to the server, then mirrors the server's answer in the local
 * CartItem store. The reorder button posts the order id and, on a 200 status code, opens the
 * shopping cart and finishes this screen. progressDialog is shared by the fetch and the reorder
 * request, and both their success and error paths dismiss it.
 */
package com.pririvel.healthtree.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.model.Order;
import com.pririvel.healthtree.model.OrderDetail;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the reorder button is handled in onClick below, while each item
 * row's add-to-cart button gets its own anonymous listener in populateOrderRow.
 */
public class OrderDetailActivity extends AppCompatActivity implements View.OnClickListener {

    Intent intent;
    Toolbar toolbar;
    /**
     * Filled from Intent extras in init; an absent extra leaves the field null, and String.format
     * then prints the text "null" in the order-number labels.
     */
    String token,orderTotal,orderDate,orderStatus,paymentMethod,OrderAddress,orderId,orderNo;
    /**
     * Replaced by the parsed order_details object when a fetch response contains one; the header
     * labels keep showing the Intent values.
     */
    Order order;
    ProgressDialog progressDialog;
    /**
     * Gains one entry per parsed order item in fetchOrderDetail, in the same order the rows are
     * added to layoutOrder.
     */
    ArrayList<OrderDetail> orderDetails=new ArrayList<>();
    OrderDetail oderdetail;
    LinearLayout layoutOrder;
    ImageLoader mImageLoader;
    TextView lblOrderHeader,lblOrderBy,lblOrderDetail,lblOrderOn,lblPaymentMethod,lblOrderStatus,lblOrderTotal;
    Button cmdReorder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // Must come first: it sets token and orderId, which fetchOrderDetail puts in its request,
        // and binds layoutOrder, which the response handler fills.
        init();

        fetchOrderDetail();

    }

    private void init() {
        intent=this.getIntent();
        // Read once for the detail fetch; the reorder and add-to-cart paths read the same
        // preference again when they build their requests.
        token= Utils.readStrPreference(this,"accesstoken");

        //get the information from intent
        orderId=intent.getStringExtra("orderid");
        orderNo=intent.getStringExtra("orderno");
        OrderAddress=intent.getStringExtra("orderaddress");
        orderTotal=intent.getStringExtra("ordertotal");
        orderDate=intent.getStringExtra("orderdate");
        orderStatus=intent.getStringExtra("orderstatus");
        paymentMethod=intent.getStringExtra("paymentmethod");

        cmdReorder=(Button)findViewById(R.id.cmdReorder);
        mImageLoader= MySingleton.getInstance(this.getApplicationContext()).getImageLoader();

         lblOrderHeader=(TextView)findViewById(R.id.lblOrderHeader);
         lblOrderBy=(TextView)findViewById(R.id.lblOrderAt);
         lblOrderDetail=(TextView)findViewById(R.id.lblOrderDetail);
         lblOrderOn=(TextView)findViewById(R.id.lblOrderOn);
         lblPaymentMethod=(TextView)findViewById(R.id.lblPaymentMethod);
         lblOrderStatus=(TextView)findViewById(R.id.lblOrderStatus);
         lblOrderTotal=(TextView)findViewById(R.id.lblOrderTotal);

        // For example, orderNo "1024" gives "Order #  1024", with two spaces kept from the format
        // string.
        lblOrderHeader.setText(String.format("Order #  %s",orderNo));
        lblOrderDetail.setText(String.format("DETAILS FOR ORDER #  %s",orderNo));
        lblOrderOn.setText(orderDate);
        lblOrderBy.setText(OrderAddress);
        lblPaymentMethod.setText(paymentMethod);
        lblOrderStatus.setText(orderStatus);
        // For example, orderTotal "450" is shown as "Rs.450"; the value is displayed as received,
        // with no number formatting.
        lblOrderTotal.setText(String.format("Rs.%s",orderTotal));

        layoutOrder=(LinearLayout)findViewById(R.id.layoutOrderDetail);

        toolbar=(Toolbar)findViewById(R.id.tool_bar);
        // The title is set before setSupportActionBar so the toolbar shows it once it becomes the
        // action bar.
        if(toolbar != null){
            toolbar.setTitle("Orders Details");
            setSupportActionBar(toolbar);
        }
        cmdReorder.setOnClickListener(this);
        //enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only when the home (up) item is handled here; every other item is passed to the
        // superclass.
        boolean retval=false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back to the order history
                Intent intent = new Intent(this, OrderHistoryActivity.class);
                // Navigates up to OrderHistoryActivity through NavUtils instead of just finishing,
                // so the order history screen is the destination.
                NavUtils.navigateUpTo(this,intent);
                retval= true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Builds one item row and wires its add-to-cart button; the view is inflated with no parent
     * and is attached later by fetchOrderDetail through layoutOrder.addView.
     */
    private View populateOrderRow(final OrderDetail orderDetail) {
        View view= getLayoutInflater().inflate(R.layout.layout_order_detail_row,null);
        NetworkImageView imgProduct=(NetworkImageView)view.findViewById(R.id.imgProduct);
        Button cmdAddToCart=(Button)view.findViewById(R.id.cmdAddToCart);
        TextView lblHeading=(TextView)view.findViewById(R.id.lblHeading);
        TextView lblDescription=(TextView)view.findViewById(R.id.lblDescription);
        TextView  lblQty=(TextView)view.findViewById(R.id.lblQty);
        TextView  lblTotal=(TextView)view.findViewById(R.id.lblTotal);
        lblHeading.setText(String.format("%s",orderDetail.getName()));
        lblDescription.setText(orderDetail.getFormDescription());
        // For example, a quantity of 2 is shown as "Qty 2".
        lblQty.setText("Qty " + orderDetail.getQty());
        // The total label shows the item's selling price as received, for example "Total  Rs.120".
        lblTotal.setText(String.format("Total  Rs.%s",orderDetail.getSellingPrice()));
        // The image is loaded from the item's URL through the ImageLoader shared via MySingleton.
        imgProduct.setImageUrl(orderDetail.getImage(),mImageLoader);

        // The button only opens a confirmation dialog; nothing is sent unless the user presses OK.
        cmdAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
                builder.setTitle(OrderDetailActivity.this.getApplicationContext().getResources()
                        .getString(R.string.addtocartconfirm));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This CartItem is opened and closed around the network check only;
                        // addToCart opens its own instance for the request and the local update.
                        CartItem cartItem = new CartItem(OrderDetailActivity.this.getApplicationContext());
                        cartItem.open();
                        // Offline, only a toast is shown and no request is made.
                        if (Utils.isNetworkAvailable(OrderDetailActivity.this.getApplicationContext())) {
                            addToCart(orderDetail);
                        } else {
                            Utils.showToast(OrderDetailActivity.this.getApplicationContext(), "Internet is not Connected!!");
                        }

                        // Runs right after the request is queued, before any response arrives; the
                        // response handlers refresh the menu again once the cart has changed.
                        OrderDetailActivity.this.invalidateOptionsMenu();
                        cartItem.close();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ok, do nothing
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        return view;
    }

    /**
     * Looks up local cart records for the product id. If one exists, it posts quantity + 1 with
     * update=1; otherwise it posts a new item with quantity 1. The local store changes only after
     * the server answers with status_code 200 and a cart_id.
     */
    private void addToCart(final OrderDetail orderDetail) {

        String URL_ADD_TO_CART = Config.getServerURL() + Config.URL_ADD_TO_CART;
        // Opened here and left open until the response or error callback closes it, because both
        // callbacks use this instance.
        final CartItem cartItem = new CartItem(OrderDetailActivity.this);
        cartItem.open();
        final List<CartItem> cartItems = cartItem.getProductRecords(this.getApplicationContext(),orderDetail.getId());
        /* if its a cartItem item update the item and
         * send the updated quantity to server
         */

        if (cartItems.size() > 0) {

            // Computed before sending and final so getParams and the response handler use the same
            // value; a local quantity of 2 sends 3 and stores 3.
            final int newQty = cartItems.get(0).getQty() + 1;

            StringRequest stringRequest = new StringRequest(
                    com.android.volley.Request.Method.POST,
                    URL_ADD_TO_CART,

                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String strresponse) {

                            Log.e("add cart", "add" + strresponse.toString());
                            try {
                                //Convert to json
                                JSONObject response = new JSONObject(strresponse);
                                // An "error" key takes precedence: its message is shown and
                                // status_code is not checked.
                                if (response.has("error")) {

                                    //Show toast
                                    Utils.showToast(getApplicationContext(),response.getString("error"));
                                } else if (response.has("status_code")) {

                                    // status_code is compared as a string, case-insensitively; any
                                    // code other than "200" changes nothing locally and shows no
                                    // message.
                                    if (response.getString("status_code").equalsIgnoreCase("200")) {
                                        //item add to cartItems Succesfull
                                        //Get the items from the response and update in the local as well

                                        String cartId = response.getString("cart_id");
                                        // The cart id returned by the server overwrites any
                                        // earlier value in the "cartid" preference.
                                        Utils.writePreference(getApplicationContext(),"cartid", cartId);
                                        // parseInt throws on a non-numeric id. The catch below
                                        // then skips the local update and shows a failure toast.
                                        cartItem.setId(Integer.parseInt(orderDetail.getId()));

                                        // The new quantity is written through the record returned
                                        // by getProductRecords, which is opened and closed
                                        // separately from cartItem.
                                        cartItems.get(0).setQty(newQty);
                                        cartItems.get(0).open();
                                        cartItems.get(0).updateQuantity(newQty);
                                        cartItems.get(0).close();

                                        // Rebuilds the options menu so it reflects the changed
                                        // cart.
                                        OrderDetailActivity.this.invalidateOptionsMenu();
                                        cartItem.getAllCartItems(getApplicationContext());
                                        Utils.showToast(getApplicationContext(),"Cart Updated Succesfully!");
                                    }
                                }
                            } catch (Exception e) {
                                Utils.showToast(getApplicationContext(),"Could not Update Cart!!");
                            }
                            // Reached after both success and a caught exception, so cartItem is
                            // closed on every response; the error listener closes it for failed
                            // requests.
                            cartItem.close();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(error.getMessage() + "," + error.toString());
                            cartItem.close();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    //Adding parameters to request
                    Map<String, String> params = new HashMap<String, String>();
                    // The token is read at the moment the request is sent, not copied from the
                    // field set in init.
                    params.put("token", Utils.readStrPreference(OrderDetailActivity.this.getApplicationContext(), "accesstoken"));
                    params.put("id", orderDetail.getId());
                    params.put("quantity", String.valueOf(newQty));
                    params.put("product_type", orderDetail.getFormDescription());
                    // update=1 marks this as a change to an existing cart line; the new-item
                    // request below leaves this key out.
                    params.put("update", "1");
                    Log.d(orderDetail.getFormDescription());
                    // The guest flag is added only when the "isLogged" preference reads false.
                    if(!Utils.readBooleanPreference(OrderDetailActivity.this.getApplicationContext(),"isLogged"))
                        params.put("guest","true");
                    //returning parameter
                    return params;
                }
            };


            //Adding the string request to the queue
            MySingleton.getInstance(this).addToRequestQueue(stringRequest);
        } else {
            //new item to cartItems
            StringRequest stringRequest = new StringRequest(
                    com.android.volley.Request.Method.POST,
                    URL_ADD_TO_CART,

                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String strresponse) {
                            try {
                                //Convert to json
                                JSONObject response = new JSONObject(strresponse);

                                if (response.has("error")) {
                                    //Show toast
                                    Utils.showToast(getApplicationContext(),response.getString("error"));
                                } else if (response.has("status_code")) {

                                    if (response.getString("status_code").equalsIgnoreCase("200")) {
                                        //item add to cartItems Succesfull
                                        //Get the items from the response and update in the local as well

                                        String cartId = response.getString("cart_id");

                                        Utils.writePreference(getApplicationContext(), "cartid", cartId);

                                        // The local record is built from the order item's own
                                        // fields, and its quantity of 1 matches the quantity sent
                                        // to the server.
                                        cartItem.setItemid(Integer.parseInt(orderDetail.getId()));
                                        cartItem.setItemname(orderDetail.getName());
                                        cartItem.mImage = orderDetail.getImage();
                                        cartItem.setUrl(orderDetail.getImage());
                                        cartItem.setMRP(orderDetail.getMRP());
                                        // parseDouble throws on a non-numeric selling price. That
                                        // skips the local insert, the success toast and the menu
                                        // refresh below; the catch shows a failure toast instead.
                                        cartItem.setRate(Double.parseDouble(orderDetail.getSellingPrice()));
                                        cartItem.setQty(1);
                                        cartItem.setDescription(orderDetail.getFormDescription());
                                        cartItem.insertItem("", getApplicationContext());

                                        cartItem.getAllCartItems(getApplicationContext());

                                        Utils.showToast(getApplicationContext(),"Item Added to Cart Succesfully!");
                                    }
                                    // Unlike the update path, the menu is refreshed whenever
                                    // status_code is present, including codes other than "200".
                                    OrderDetailActivity.this.invalidateOptionsMenu();
                                }
                            } catch (Exception e) {
                                Utils.showToast(getApplicationContext(),"Could not Add Item to Cart!!");
                            }
                            // Closes cartItem after success or a caught exception; failed requests
                            // close it in the error listener.
                            cartItem.close();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(error.getMessage() + "," + error.toString());
                            cartItem.close();
                        }
                    }) {
                // Sends no update flag and no guest flag, unlike the update request, which adds
                // guest=true for users who are not logged in.
                @Override
                protected Map<String, String> getParams() {
                    //Adding parameters to request
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", Utils.readStrPreference(OrderDetailActivity.this.getApplicationContext(), "accesstoken"));
                    params.put("id", orderDetail.getId());
                    params.put("quantity", "1");
                    params.put("product_type", orderDetail.getFormDescription());
                    Log.d(orderDetail.getFormDescription());
                    //returning parameter
                    return params;
                }
            };


            //Adding the string request to the queue
            MySingleton.getInstance(this).addToRequestQueue(stringRequest);

        }
    }



    /**
     * Posts the token and order id, shows a progress dialog while waiting, and on success parses
     * each order item and appends a row for it to layoutOrder.
     */
    private void fetchOrderDetail() {

        String URL_ORDER_DETAIL = Config.getServerURL() + Config.URL_ORDER_DETAIL;

        Map<String,String> params = new HashMap<>();
        params.put("token", token);
        params.put("order_id", orderId);
        // Kept in the field so both callbacks can dismiss it; the null title and message are
        // replaced by the custom progress layout on the next line.
        progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.setContentView(R.layout.progress);
        // The window background is fully transparent, so only the custom progress layout is
        // visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(response);
                // The dialog is dismissed before parsing, so it closes even when the body is not
                // valid JSON.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // Rows are added only for status_code "200"; any other or missing code leaves
                    // the list empty with no message to the user.
                    if(jsonObject.has("status_code")){
                        if(jsonObject.getString("status_code").equalsIgnoreCase("200")){
                           if(jsonObject.has("order_details")){
                               JSONObject jsonObjectOrderDetail=jsonObject.getJSONObject("order_details");
                               order=Order.ParseJSON(jsonObjectOrderDetail);
                           }

                            if(jsonObject.has("order_items")){
                                JSONArray jsonArrayOrderItems =jsonObject.getJSONArray("order_items");
                                // Rows appear in array order; a JSONException on a later item is
                                // caught outside the loop, so rows already added stay on screen
                                // and the remaining items are skipped.
                                for (int i=0;i<jsonArrayOrderItems.length();i++){
                                    JSONObject curOrderItem=jsonArrayOrderItems.getJSONObject(i);
                                    OrderDetail curOrderDetail=OrderDetail.ParseJSON(curOrderItem);
                                    orderDetails.add(curOrderDetail);
                                    //add Layout
                                    layoutOrder.addView(populateOrderRow(curOrderDetail));
                                }
                            }


                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(response);
            }

        };
        Response.ErrorListener responseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                error.printStackTrace();
                // Only network or transport failures reach this toast; a bad status code in a
                // successful response shows nothing.
                Utils.showToast(OrderDetailActivity.this, "Could not Retrive Order History. Please Retry!!");
            }
        };
        // Hands the URL, the params and both listeners to Utils.executePOSTString.
        Utils.executePOSTString(this, URL_ORDER_DETAIL, params, responseListener, responseError);
    }
    @Override
    public void onClick(View v) {

        // Only the reorder button is registered with this listener, and this check keeps any other
        // view from starting a reorder.
        if(v.getId()==R.id.cmdReorder){

            //execute reorder
            String token=Utils.readStrPreference(this.getApplicationContext(),"accesstoken");
            String URL_REORDER = Config.getServerURL() + Config.URL_REORDER;

            Map<String,String> params = new HashMap<>();
            params.put("order_id", orderId);
            params.put("token", token);

            // Replaces the shared progressDialog field, so the callbacks below dismiss this
            // dialog.
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        if(jsonObject.has("status_code")){
                            // On "200" the cart screen opens with extra fetch="1" and this screen
                            // finishes; any other code keeps the user here with the dialog already
                            // dismissed and no message.
                            if(jsonObject.getString("status_code").equalsIgnoreCase("200")){
                                Intent intent=new Intent(OrderDetailActivity.this,ShoppingCartActivity.class);
                                intent.putExtra("fetch","1");
                                OrderDetailActivity.this.startActivity(intent);
                                OrderDetailActivity.this.finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e(response);
                }

            };
            Response.ErrorListener responseError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    error.printStackTrace();
                    // Shown only for network or transport failures; JSON parse errors in a
                    // successful response are printed and otherwise ignored.
                    Utils.showToast(OrderDetailActivity.this, "Could not Execute Reorder. Please Retry!!");
                }
            };
            Utils.executePOSTString(this, URL_REORDER, params, responseListener, responseError);
        }

    }
}
