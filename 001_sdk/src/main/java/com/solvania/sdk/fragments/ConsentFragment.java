/*
 * Shows a consent screen where tapping the checkbox image flips a boolean that drives the continue
 * button's background and enabled state. Continue and cancel taps go to a ConsentListner
 * registered through setConsentFragment. The factory stores two strings in the fragment arguments,
 * onCreate reads them back into fields, and onCreateView inflates the layout and wires the three
 * click handlers.
 */
package com.solvania.sdk.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.ConsentListner;

public class ConsentFragment extends Fragment {

    Button con_btn, cancel_btn;
    ImageView check;
    TextView link_tv;
    /**
     * Holds whether the checkbox is currently drawn as checked; it starts false, so the first tap
     * on the image switches to the checked state.
     */
    boolean key = false;


    private ConsentListner consentListner;

    /**
     * Both button handlers call the stored listener directly, so it needs to be set before the
     * user can tap continue or cancel.
     */
    public void setConsentFragment(ConsentListner listener) {


        this.consentListner = listener;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;


    public ConsentFragment() {
    }

    /**
     * Packs the strings into an argument Bundle instead of constructor fields, so they are
     * restored when the framework recreates the fragment through the empty constructor.
     */
    public static ConsentFragment newInstance(String param1, String param2) {
        ConsentFragment fragment = new ConsentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the public constructor directly,
        // which leaves both fields null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        con_btn = view.findViewById(R.id.con_btn);
        cancel_btn = view.findViewById(R.id.cancel_btn);
        check = view.findViewById(R.id.check);
        link_tv = view.findViewById(R.id.link_tv);
        // LinkMovementMethod makes link spans in this text respond to taps.
        link_tv.setMovementMethod(LinkMovementMethod.getInstance());


        // Toggles the consent checkbox and enables the continue button only while it is checked
        check.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                if (key) {
                    check.setImageResource(R.drawable.radio_icon_uncheck);
                    con_btn.setBackgroundResource(R.drawable.account_type_border_grey);
                    // Disabling the button, and not only greying it, stops the continue handler
                    // from firing while consent is unchecked.
                    con_btn.setEnabled(false);
                    key = false;
                } else {
                    check.setImageResource(R.drawable.radio_icon_check);
                    con_btn.setBackgroundResource(R.drawable.blue_round_button);
                    con_btn.setEnabled(true);
                    key = true;
                }
            }
        });
        con_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentListner.continueResponse();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consentListner.cancelResponse();
            }
        });
        return view;
    }

}
