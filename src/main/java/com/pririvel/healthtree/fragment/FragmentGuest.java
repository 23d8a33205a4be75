/*
 * Collects an email so checkout can proceed without an account. Once the email passes an emptiness
 * and format check, it records guest-session preferences, finishes the host activity and opens
 * ShipAddress with a guest marker. A coupon value from the host's intent is forwarded together
 * with the host's sendCouponInfo.
 */
package com.pririvel.healthtree.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pririvel.healthtree.R;
import com.pririvel.healthtree.ui.LoginGuest;
import com.pririvel.healthtree.ui.ShipAddress;
import com.pririvel.healthtree.utils.Utils;

public class FragmentGuest extends Fragment{

    Button cmdLogin;
    EditText txtUser;
    /**
     * Null when the host intent has no such extra, which skips coupon forwarding.
     */
    public String passCouponValue;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_guest, container, false);
        initView(v);
        return v;
    }

    private void initView(View v)
    {
        cmdLogin = (Button) v.findViewById(R.id.cmdLogin);
        txtUser = (EditText)v.findViewById(R.id.txtGuestUserName);

        passCouponValue = getActivity().getIntent().getStringExtra("passCouponValue");

        cmdLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty or badly formed address only shows a toast and stays on this screen.
                if(txtUser.getText().toString().length()==0 || !Utils.isValidEmail(txtUser.getText().toString()))
                {
                    Utils.showToast(getActivity(), "Please Provide a Valid User Email-id.");
                }
                else
                {
                    Utils.writePreference(getActivity().getApplicationContext(), "token", "");
                    Utils.writePreference(getActivity().getApplicationContext(), "logintype", "custom");

                    Utils.writePreference(getActivity(), "accountname", txtUser.getText().toString());
                    // FragmentCod reads this isGuest preference to decide whether checkout sends
                    // the cart id or the access token.
                    Utils.writePreference(getActivity().getApplicationContext(),"isGuest",true);
                    Utils.writePreference(getActivity().getApplicationContext(), "email", txtUser.getText().toString());
                    // finish() only schedules the activity's end, so getActivity() still returns
                    // it for building and starting the intent below.
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), ShipAddress.class);
                    intent.putExtra("guest","1");
                    if(passCouponValue != null)
                    {
                        intent.putExtra("passCouponValue",passCouponValue);
                        // The cast requires the host to be LoginGuest whenever a coupon was
                        // passed; any other host throws ClassCastException.
                        intent.putExtra("sendInfo",((LoginGuest)getActivity()).sendCouponInfo);
                    }
                    startActivity(intent);
                }


            }
        });
    }
}
