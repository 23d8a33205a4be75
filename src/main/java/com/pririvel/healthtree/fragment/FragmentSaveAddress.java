/*
 * Shows the address stored in preferences and lets the user continue to ReviewOrder with any
 * coupon extras from the launching intent. The address panel is shown only for a non-guest whose
 * addressSaved flag is set; otherwise an empty-state layout is shown. A receiver registered on the
 * application context for Config.ADDRESS_INTENT refills the labels and swaps in the address panel
 * when FragmentNewAddress broadcasts after a successful save. Registration happens in initView and
 * must be paired with the unregistration in onDestroyView.
 */
package com.pririvel.healthtree.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.config.Config;
import com.pririvel.healthtree.ui.ReviewOrder;
import com.pririvel.healthtree.utils.AddressReciever;
import com.pririvel.healthtree.utils.Utils;

public class FragmentSaveAddress extends Fragment {
    TextView lblAddress1, lblAddress2, lblContactNumber, lblEmail, lblCity, lblName, lblPhone, lblAlternateContactNumber, lblPinCode, lblState, lblCountry;
    Button cmdContinue;
    LinearLayout addressLayout,noAddress;
    Intent intent;
    /**
     * Read from "passCouponValue"; when null, the continue button sends ReviewOrder no coupon
     * extras.
     */
    String couponValue;
    ProgressDialog progressDialog;
    String sendCouponInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_saved_address, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        addressLayout = (LinearLayout) v.findViewById(R.id.address_layout);
        noAddress = (LinearLayout) v.findViewById(R.id.no_address);
        lblName = (TextView) v.findViewById(R.id.lblName);
        lblAddress1 = (TextView) v.findViewById(R.id.lblAddress1);
        lblAddress2 = (TextView) v.findViewById(R.id.lblAddress2);
        lblContactNumber = (TextView) v.findViewById(R.id.lblContactNumber);
        lblEmail = (TextView) v.findViewById(R.id.lblEmail);
        lblCity = (TextView) v.findViewById(R.id.lblCity);
        lblPhone = (TextView) v.findViewById(R.id.lblPhone);
        lblState = (TextView) v.findViewById(R.id.lblState);
        lblCountry = (TextView) v.findViewById(R.id.lblCountry);
        lblAlternateContactNumber = (TextView) v.findViewById(R.id.lblAlterNateContactNumber);
        lblPinCode = (TextView) v.findViewById(R.id.lblPinCode);
        couponValue = getActivity().getIntent().getStringExtra("passCouponValue");
        sendCouponInfo=getActivity().getIntent().getStringExtra("sendInfo");
        // Both conditions must hold: a guest never sees a stored address here, even if the flag
        // was set earlier.
        if (!(Utils.isGuest(getActivity().getApplicationContext())) && Utils.readBooleanPreference(getActivity().getApplicationContext(), "addressSaved")) {
            noAddress.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
            lblName.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "name"));
            // The alternate-number label shows the same stored phone, without the prefix.
            lblAlternateContactNumber.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
            // A fixed prefix is prepended to the stored number for display only; the preference
            // keeps the bare number.
            lblContactNumber.setText("+91-" + Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
            lblAddress1.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address1"));
            lblAddress2.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address2"));
            lblPinCode.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "zip"));
            lblCity.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "city"));
            lblState.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "state"));
            lblCountry.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "country"));
            lblEmail.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address_email"));

        }else {
            addressLayout.setVisibility(View.GONE);
            noAddress.setVisibility(View.VISIBLE);
        }
        // EDIT only refills the labels and leaves visibility alone, so for a guest the filled
        // panel stays hidden.
        if (getActivity().getIntent().getBooleanExtra("EDIT", false)) {
            lblAddress1.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address1"));
            lblAddress2.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address2"));
            lblName.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "name"));
            lblPinCode.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "pincode"));
            lblContactNumber.setText("+91-" + Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
            // Written after the "pincode" read, so the label ends up showing the "zip" value saved
            // by FragmentNewAddress.
            lblPinCode.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "zip"));
            lblCity.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "city"));
            lblState.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "state"));
            lblCountry.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "country"));
            lblEmail.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address_email"));
        }
        cmdContinue = (Button) v.findViewById(R.id.cmdContinue);
        // Continue forwards the same coupon extras FragmentNewAddress sends, so ReviewOrder gets
        // them by either route.
        cmdContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReviewOrder.class);
                if (couponValue != null) {
                    intent.putExtra("couponPassValue", couponValue);
                    intent.putExtra("sendInfo",sendCouponInfo);
                }
                startActivity(intent);
            }
        });
        IntentFilter theFilter = new IntentFilter();
        // Matches the action FragmentNewAddress sets on its broadcast after a save.
        theFilter.addAction(Config.ADDRESS_INTENT);
        // The receiver is registered on the application context each time the view is created,
        // and unregistered when the view is destroyed.
        getActivity().getApplicationContext().registerReceiver(iMessageReciever, theFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering the same receiver instance that initView registered keeps the application
        // context from holding it after the view is gone.
        getActivity().getApplicationContext().unregisterReceiver(iMessageReciever);
    }



    /**
     * Created with the fragment, so one instance serves every register and unregister pair across
     * view recreations.
     */
    AddressReciever iMessageReciever = new AddressReciever() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-checked although the filter has only this action, so the update runs just for
            // address broadcasts.
            if (intent.getAction().equals(Config.ADDRESS_INTENT)) {
                // Any exception, such as getActivity() returning null, is printed and leaves the
                // labels as they were.
                try{
                lblName.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "name"));
                lblAddress1.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address1"));
                lblAddress2.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address2"));
                lblAlternateContactNumber.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
                lblContactNumber.setText("+91-"+Utils.readStrPreference(getActivity().getApplicationContext(), "phone"));
                lblPinCode.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "zip"));
                lblCity.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "city"));
                lblState.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "state"));
                lblCountry.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "country"));
                lblEmail.setText(Utils.readStrPreference(getActivity().getApplicationContext(), "address_email"));
                // A first address was hidden behind the empty state until now.
                noAddress.setVisibility(View.GONE);
                // Shown here as well because a first save arrives while the empty state is still
                // visible.
                addressLayout.setVisibility(View.VISIBLE);
            }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
    };

}
