/*
 * Contact screen whose three cards open the phone dialer, an email chooser and a messaging chat
 * for fixed contact details. Its options menu shows a cart count read from the local CartItem
 * store, shows or hides entries by login state, and sends each selection to another screen or
 * action. The order-tracking dialog posts an order number and contact number to the server with
 * Volley, then opens the returned HTML in OrderTrackActivity or shows a toast chosen by the status
 * code. Cursor builders and an inner CursorAdapter turn a list of product names into filtered
 * suggestion rows whose product id opens ProductDetailsActivity. Analytics sessions open in
 * onStart and close in onStop.
 */
package com.pririvel.healthtree.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.db.CartItem;
import com.pririvel.healthtree.model.Product;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Assigned and wired in initView, which must run after setContentView.
     */
    CardView cardViewCall, cardViewEmail, cardViewWhatsApp;
    /**
     * Shared by the tracking click handler and both Volley callbacks, so each callback checks it
     * for null and isShowing before dismissing it.
     */
    ProgressDialog progressDialog;
    /**
     * Read by the two-argument getCursorByQuery at the same index as the name list, so it must be
     * at least as long as that list.
     */
    public ArrayList<Product> mSearchProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

    // Called after setContentView because findViewById only finds views once the layout is
    // inflated; called earlier, the lookups return null and setOnClickListener throws.
    initView();

        toolbar = (Toolbar) findViewById(R.id.toolbar_contactus);
        if (toolbar != null) {
            toolbar.setTitle("Contact Us");
            setSupportActionBar(toolbar);
        }
        // With home-as-up on, the back arrow's tap reaches onOptionsItemSelected, matches none of
        // the ids there and falls through to the super call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a session covers only the time the screen is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }



    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    private void initView(){
        cardViewCall = (CardView) findViewById(R.id.cardViewCall);
        cardViewEmail = (CardView) findViewById(R.id.cardViewEmail);
        cardViewWhatsApp = (CardView) findViewById(R.id.cardViewWhatsApp);

        cardViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String uri = "tel:18005550100";
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed; the catch shows a toast if no app
                    // can handle it.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(callIntent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Your call has failed...",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        cardViewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle mail messages;
                // subject and body start empty.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@store.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT   , "");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(ContactUsActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cardViewWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatsappContact("+15555550100");
            }
        });
    }


    /**
     * Builds an smsto URI from the number and limits the SENDTO intent to the package set below.
     * Unlike the call and email cards, no exception is caught here.
     */
    void openWhatsappContact(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, uri);
        whatsappIntent.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(whatsappIntent, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared home menu is inflated whole; onPrepareOptionsMenu then hides entries that do
        // not apply to this screen.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        final View cartActionView = menu.findItem(R.id.action_cart).getActionView();
        final TextView notifCount = (TextView) cartActionView.findViewById(R.id.actionbar_notifcation_textview);

        // The store is opened before the query and closed right after, and the badge text is only
        // set here, so the count stays as it was when the menu was created.
        CartItem cartItem = new CartItem(getApplicationContext());
        cartItem.open();

        //Get cart count
        int cartCount = cartItem.getAllCartItems(getApplicationContext()).size();
        notifCount.setText(String.valueOf(cartCount));
        cartItem.close();


        // A custom action view's clicks do not go through onOptionsItemSelected, so the cart
        // layout gets its own listener.
        RelativeLayout layoutCart = (RelativeLayout) cartActionView.findViewById(R.id.layoutCart);

        layoutCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactUsActivity.this, ShoppingCartActivity.class);
                startActivity(intent);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem register = menu.findItem(R.id.action_login);
        MenuItem logout = menu.findItem(R.id.action_logout);
        MenuItem contact = menu.findItem(R.id.action_contact_us);
        MenuItem search = menu.findItem(R.id.search);
        MenuItem cartItem = menu.findItem(R.id.action_cart);
        MenuItem myAccount = menu.findItem(R.id.action_myaccount);
        // Contact, search and cart are always hidden here, so the cart badge set in
        // onCreateOptionsMenu is not visible on this screen.
        contact.setVisible(false);
        search.setVisible(false);
        cartItem.setVisible(false);


        MenuItem myWallet = menu.findItem(R.id.action_mywallet);
        MenuItem myRefer = menu.findItem(R.id.action_referearn);


        // Logged in: logout, account, wallet and refer are shown and login is hidden; logged out:
        // the reverse.
        if (Utils.isLogged(getApplicationContext())){
            register.setVisible(false);
            logout.setVisible(true);
            myAccount.setVisible(true);
            myWallet.setVisible(true);
            myRefer.setVisible(true);


        }else{
            register.setVisible(true);
            logout.setVisible(false);
            myAccount.setVisible(false);
            myWallet.setVisible(false);
            myRefer.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Trace: blog and track-order return true without calling super. Any other id, even one
        // that matched, like login or account, runs its action and then returns whatever super
        // returns, because the later checks sit in the else of track-order.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_blog){
            Intent intent = new Intent(this, BlogItemListActivity.class);
            startActivity(intent);
        } else {
            if(id == R.id.action_login){
                Intent intent = new Intent(this, LoginSignup.class);
                startActivity(intent);
            }
            if(id == R.id.action_logout){
                // Only clears stored data and shows a toast; the menu is not invalidated here.
                Utils.clearData(getApplicationContext());
                Utils.showToast(ContactUsActivity.this, "Logout Successfully ");
            }
            if (id == R.id.action_trackorder){
                showOrderTrackingDialog();
            } else {
                if(id == R.id.action_myaccount) {
                    Intent intent = new Intent(this, MyAccount.class);
                    startActivity(intent);
                }
                if (id == R.id.action_share_app) {
                    String strMessage = "Users Install OurStoreApp For More Offers";
                    shareText(strMessage);
                }
                if(id == R.id.action_mywallet){
                    Intent intent = new Intent(this, MyWallet.class);
                    startActivity(intent);
                }
                if(id == R.id.action_referearn){
                    Intent intent = new Intent(this, ReferEarn.class);
                    startActivity(intent);
                }
                if(id == R.id.action_rate_app){
                    try{
                        // The market URI opens the app's store page; if nothing handles it the
                        // exception is only printed and the user sees nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.pririvel.healthtree")));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }


    /**
     * Sends plain text through a chooser with a fixed subject; the caller supplies the body.
     */
    public void shareText(String strMessage){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "store.example");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, strMessage);

        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }


    /**
     * Makes one row for each entry in fullItems, taking the id from mSearchProducts at the same
     * index. Example: ["Aloe","Neem"] gives (0,"Aloe",id of product 0) and (1,"Neem",id of product
     * 1); a shorter or null mSearchProducts throws from get.
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint){
        List<String> items = new ArrayList<String>();

        for (String item : fullItems){
            items.add(item);
        }

        // Column order must match the adapter, which reads the text at index 1
        // (COLUMN_DISPLAY_NAME) and the product id at index 2.
        String[] columns = {
                BaseColumns._ID,
                "text",  "prodid"
        };
        Object[] rowValues = {
                0, "default" , "0"
        };

        MatrixCursor cursor = new MatrixCursor(columns);


        for(int i=0; i < fullItems.size(); i++){
            rowValues[0] = i;
            rowValues[1] = fullItems.get(i);
            rowValues[2] = mSearchProducts.get(i).getId();
            cursor.addRow(rowValues);
        }

        return cursor;
    }


    /**
     * The constraint must not be null, since toLowerCase is called on it; the adapter maps null to
     * "". An empty constraint keeps every row, as every string starts with "". Locale.US keeps the
     * case mapping the same on every device locale. Example: ["Neem","Aloe Gel","aloe"] with "AL"
     * gives rows 1 and 2.
     */
    Cursor getCursorByQuery(List<String> fullItems, String constraint, ArrayList<Product> searchProducts){
        List<String> items = new ArrayList<String>();

        for (String item : fullItems){
            items.add(item);
            // Every item is added once no matter what, and a second time when it starts with the
            // constraint. The list built here is never read; the rows below come from fullItems,
            // and only those that start with the constraint.
            if (item.toLowerCase(Locale.US).startsWith(constraint.toLowerCase(Locale.US))){
                items.add(item);
            }
        }

        String[] columns = {BaseColumns._ID, "text", "prodid"};
        Object[] rowValues = {0, "default" , "0"};

        MatrixCursor cursor = new MatrixCursor(columns);


        // One row is made for each entry in fullItems that starts with the typed text (ignoring
        // case). The _ID values are the items' positions in fullItems, e.g. 0 and 2.
        for(int i=0; i < fullItems.size(); i++){
            if (!fullItems.get(i).toLowerCase(Locale.US).startsWith(constraint.toLowerCase(Locale.US))){
                continue;
            }
            rowValues[0] = i;
            rowValues[1] = fullItems.get(i);

            // When searchProducts is null or shorter than fullItems, the exception is caught.
            // rowValues[2] then keeps the id from the previous row, or "0" on the first row, so
            // that row opens the wrong product or "0".
            try{
                rowValues[2] = searchProducts.get(i).getId();
            }catch (Exception e){
                e.printStackTrace();
            }
            // addRow copies the values out of the array into the cursor, so reusing rowValues for
            // every row is fine.
            cursor.addRow(rowValues);
        }

        return cursor;
    }


    /**
     * Non-static, so it can use getCursorByQuery and start activities from ContactUsActivity.this.
     */
    class SearchableCursorAdapter extends CursorAdapter implements Filterable {
        /**
         * Position of the text column in the cursors built by getCursorByQuery.
         */
        private static final int COLUMN_DISPLAY_NAME = 1;

        List<String> mItems;
        ArrayList<Product> mProducts;

        /**
         * mProducts stays null with this constructor, so every filtered row takes the catch path
         * in getCursorByQuery and its prodid stays "0".
         */
        public SearchableCursorAdapter(Context context, Cursor c, List<String> items) {
            super(context, c);
            mItems = items;

        }

        public SearchableCursorAdapter(Context context, Cursor c, List<String> items, ArrayList<Product> searchProducts) {
            super(context, c);
            mItems = items;
            mProducts = searchProducts;
        }

        // The content view of entry
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the list adds the row itself; attaching here would add
            // it twice.
            final View view =
                    LayoutInflater.from(context).inflate(com.pririvel.healthtree.R.layout.listentry, parent, false);

            LinearLayout layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);
            TextView textView = (TextView) view.findViewById(com.pririvel.healthtree.R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            // The product id travels in the row's tag so the click handler can read it; bindView
            // sets it again when the view is recycled for another row.
            layoutSearch.setTag(cursor.getString(2));

            layoutSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the string id from column 2, set in newView or bindView, so the
                    // click opens the product the row shows now.
                    String id = v.getTag().toString();

                    Intent intent = new Intent(ContactUsActivity.this, ProductDetailsActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                }
            });
            return view;
        }

        // Used to populate the contents of the entry
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView) view.findViewById(com.pririvel.healthtree.R.id.name_entry);
            textView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
            // Logs the text and id of every row as it is bound, at error level.
            Log.e(cursor.getString(COLUMN_DISPLAY_NAME)+ "-" +cursor.getString(2));

            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layoutSearch);
            layout.setTag(cursor.getString(2));

        }



        // Convert the selected suggestion
        // to String
        @Override
        public String convertToString(Cursor cursor) {
            // The display text, not the id, is what a filtering text view puts into its field when
            // a suggestion is chosen.
            return cursor.getString(COLUMN_DISPLAY_NAME);
        }

        // Handle the filter
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Runs on the filter's worker thread. A FilterQueryProvider set on the adapter takes
            // precedence; only without one are the local lists filtered.
            FilterQueryProvider filter = getFilterQueryProvider();
            if (filter != null) {
                return filter.runQuery(constraint);
            }

            // A null constraint (the filter is cleared) keeps every row.
            return getCursorByQuery(mItems, constraint == null ? "" : constraint.toString(), mProducts);
        }
    }

    /**
     * Custom dialog with no title and a transparent window, so only the alert_track_order layout's
     * own background shows.
     */
    private void showOrderTrackingDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_track_order);


        TextView actionCancel = (TextView) dialog.findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView actionSet = (TextView) dialog.findViewById(R.id.actionSet);
        actionSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The EditTexts are captured as final and their text is read later in getParams,
                // when Volley builds the POST body, after this dialog is dismissed.
                final EditText txtOrderNumber = (EditText) dialog.findViewById(R.id.txtOrderNumber);
                final EditText txtContactNumber = (EditText) dialog.findViewById(R.id.txtContactNumber);
                String URL_TRACK_ORDER = Config.getServerURL()+ Config.URL_TRACK_ORDER;

                // The progress dialog is shown before the input dialog closes, so one of the two
                // is always on screen; each click replaces the stored progress dialog.
                progressDialog = ProgressDialog.show(ContactUsActivity.this, null, null);
                progressDialog.setContentView(R.layout.progress);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.dismiss();

                MySingleton.getInstance(getApplicationContext()).getRequestQueue();
                // Volley sends the map from getParams as form fields of the POST and delivers both
                // callbacks on the main thread.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_TRACK_ORDER, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (progressDialog != null && progressDialog.isShowing())
                        {progressDialog.dismiss();}
                        Log.d(response.toString());

                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            // status_code is read before success, so a response without either key
                            // throws JSONException, which is caught below and shows no toast.
                            String status_code = jsonObject.getString("status_code");

                            boolean success = jsonObject.getBoolean("success");

                            // Success with a message opens the tracking screen with that HTML;
                            // success without one does nothing. On failure only status codes 201
                            // and 404 give a toast, e.g. {"success":false,"status_code":"404"}
                            // shows the no-match text, and any other code is silent.
                            if(success){
                                if(jsonObject.has("message")){
                                    String html = jsonObject.getString("message");
                                    Intent intent = new Intent(ContactUsActivity.this, OrderTrackActivity.class);
                                    intent.putExtra("html", html);
                                    startActivity(intent);
                                }
                            }else{
                                if(status_code.equalsIgnoreCase("201"))
                                    Utils.showToast(ContactUsActivity.this, "Your order is under processing, tracking info will update soon");

                                if(status_code.equalsIgnoreCase("404"))
                                    Utils.showToast(ContactUsActivity.this, "Sorry! No match found in processed orders");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        Log.e(response);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called only once the retry policy has run out, after which the user gets
                        // a retry toast.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        error.printStackTrace();
                        Utils.showToast(ContactUsActivity.this, "Could not Track order. Please Retry!!");
                    }
                }) {
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("order_digits", txtOrderNumber.getText().toString());
                        params.put("contact", txtContactNumber.getText().toString());

                        return params;
                    }

                };

                // Volley's default policy raises the timeout by timeout times the multiplier on
                // each retry; with the default multiplier of 1 and one retry, the first try waits
                // 30 s and the retry 60 s, and the POST may be sent twice.
                int socketTimeout = 30000;//30 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                stringRequest.setRetryPolicy(policy);
                // The request goes on the app-wide queue from MySingleton, keyed to the
                // application context, not the activity.
                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            }
        });

        // Shown only after both buttons have listeners.
        dialog.show();
    }

}
