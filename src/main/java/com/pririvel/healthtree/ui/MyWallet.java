/*
 * Shows the user's wallet balance and whether it has reached the minimum amount that can be
 * redeemed. onCreate reads the cached balance and minimum from preferences and uses them straight
 * away; only when the cached balance is empty does it fetch both values from the server. The fetch
 * is a Volley POST that sends the stored access token, caches the returned pair, and passes it to
 * populateScreen. populateScreen parses both strings and shows one of two panels depending on
 * whether the balance is below the minimum.
 */
package com.pririvel.healthtree.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.utils.Log;
import com.pririvel.healthtree.utils.MySingleton;
import com.pririvel.healthtree.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWallet extends AppCompatActivity {

    TextView minimumRedeemValue;
    LinearLayout mainLayout;
    TextView txtShowBalance;
    TextView redeemMoneyBalance;
    LinearLayout lblMinReedemValueCheckout;
    LinearLayout lblReedemValueCheckout;
    /**
     * Amounts are kept as strings, as cached or returned by the server, and are only parsed in
     * populateScreen.
     */
    String currentWallet, minimumWallet;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywallet);
        initView();
        currentWallet = Utils.readStrPreference(getApplicationContext(), "current_wallet");
        minimumWallet = Utils.readStrPreference(getApplicationContext(), "minimum_wallet");
        // An empty cached balance triggers the server fetch; otherwise the cached pair is shown
        // and no request is made.
        if (currentWallet.isEmpty() || currentWallet == null) {
            showMyWalletBalance();
        } else {
            populateScreen(currentWallet, minimumWallet);
        }
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_mywallet);
        txtShowBalance = (TextView) findViewById(R.id.txtShowBalance);
        redeemMoneyBalance = (TextView) findViewById(R.id.redeemMoneyValue);
        minimumRedeemValue = (TextView) findViewById(R.id.mimimumValue);
        lblMinReedemValueCheckout = (LinearLayout) findViewById(R.id.lblMinReedemValueCheckout);
        lblReedemValueCheckout = (LinearLayout) findViewById(R.id.lblReedemValueCheckout);
        mainLayout = (LinearLayout) findViewById(R.id.main_lay);
        // The toolbar is installed as the action bar only if the layout contains it, and the calls
        // below expect an action bar to exist.
        if (toolbar != null) {
            toolbar.setTitle("My Wallet");
            setSupportActionBar(toolbar);
        }
        // Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and returns to the one whose menu opened it.
                finish();
                result = true;
                break;
            default:
                // Any other item goes to the default handling, which also supplies the return
                // value.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showMyWalletBalance() {
        final ProgressDialog progressDialog = new ProgressDialog(MyWallet.this);
        // The dialog cannot be cancelled by the user and is dismissed on each outcome: a parsed
        // reply, a JSON error, or a network error.
        progressDialog.setCancelable(false);
        progressDialog.show();
        String URL_MYWALLET_BALANCE = Config.getServerURL() + Config.URL_MYWALLET_BALANCE;
        MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_MYWALLET_BALANCE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when a key is missing, which leads to the
                    // retry toast in the catch block.
                    final String current_balance = jsonObject.getString("current_balance");
                    final String minimum_redeem_balance = jsonObject.getString("minimum_redeem_amount");
                    // Caching both values means later openings of this screen use them without a
                    // server call.
                    Utils.writePreference(getApplicationContext(),"current_wallet", current_balance);
                    Utils.writePreference(getApplicationContext(), "minimum_wallet", minimum_redeem_balance);
                    populateScreen(current_balance,minimum_redeem_balance);
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Utils.showToast(MyWallet.this, "Could not Track user wallet balance. Please Retry!!");
                    e.printStackTrace();
                }
                // The raw response is logged after either outcome of the parse.
                Log.e("my wallet balance response", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.showToast(MyWallet.this, "Could not Track user wallet balance. Please Retry!!");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", Utils.readStrPreference(getApplicationContext(), "accesstoken"));
                // only the parameter names are logged, the access token stays out of the log
                Log.e("My Wallet Balance parameters - ", params.keySet().toString());
                return params;
            }
        };
        // Requests time out after 30000 ms and use Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    public void populateScreen(String current_balance, String minimum_redeem_balance) {
        // Both strings are parsed as decimals; with "40" and "100", 40.0 is below 100.0, so the
        // minimum panel shows "Rs 40.0" and "Min Amount: Rs 100.0".
        double current = Double.valueOf(current_balance);
        double minimum = Double.valueOf(minimum_redeem_balance);
        mainLayout.setVisibility(View.VISIBLE);
        // Only a balance strictly below the minimum blocks redeeming; equal values, e.g. 100 and
        // 100, show the redeem panel.
        if (current < minimum) {
            lblMinReedemValueCheckout.setVisibility(View.VISIBLE);
            lblReedemValueCheckout.setVisibility(View.GONE);
            txtShowBalance.setText("Rs " + String.valueOf(current));
            minimumRedeemValue.setText("Min Amount: Rs " + String.valueOf(minimum));
        } else {
            // One of the two panels is shown and the other hidden, so only one message is ever
            // visible.
            lblReedemValueCheckout.setVisibility(View.VISIBLE);
            lblMinReedemValueCheckout.setVisibility(View.GONE);
            txtShowBalance.setText("Rs " + String.valueOf(current));
            redeemMoneyBalance.setText("Redeem Money : Rs " + String.valueOf(current));
        }

    }
}
