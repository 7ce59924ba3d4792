/*
 * Displays the outcome of a verification step. The title argument selects the heading colour,
 * heading text, subtitle and an SVG asset loaded into a WebView, and the privacy argument decides
 * whether the link text is visible. Values go in through newInstance, are read back in onCreate
 * and applied in onCreateView. A tap on the button calls onComplete on the VerificationComplete
 * callback if one was registered with setVerificationComplete.
 */
package com.solvania.sdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;

public class ResultFragment extends Fragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String PRIVACY_POLICY = "privacy";
    WebView webView;

    private String title, message, privacy_policy;
    TextView main_tv, second_tv, link_tv;
    Button processed_btn;


    public ResultFragment() {
    }


    /**
     * Stores the three strings as arguments so they survive recreation through the empty
     * constructor; onCreateView calls equalsIgnoreCase on title and privacy_policy, so both must
     * be non-null.
     */
    public static ResultFragment newInstance(String title, String message, String privacy_policy) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(PRIVACY_POLICY, privacy_policy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
            message = getArguments().getString(MESSAGE);
            privacy_policy = getArguments().getString(PRIVACY_POLICY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        main_tv = view.findViewById(R.id.main_tv);
        second_tv = view.findViewById(R.id.secound_tv);
        link_tv = view.findViewById(R.id.link_tv);
        processed_btn = view.findViewById(R.id.processed_btn);
        link_tv.setMovementMethod(LinkMovementMethod.getInstance());
        webView = view.findViewById(R.id.webView);
        // Only the value "0" hides the privacy link; any other string shows it.
        if (privacy_policy.equalsIgnoreCase("0")) {
            link_tv.setVisibility(View.GONE);
        } else {
            link_tv.setVisibility(View.VISIBLE);
        }
        processed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no registered callback the button tap does nothing.
                if (verificationComplete != null) {
                    verificationComplete.onComplete();
                }
            }
        });
        // Titles are matched case-insensitively in this order. The first two cases replace the
        // heading and subtitle with string resources, for example "SUCCESS" gives the verified
        // texts in green with tick.svg. The later cases show the given title and message as they
        // are.
        if (title.equalsIgnoreCase("Success")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_success_green));
            main_tv.setText(getString(R.string.Verified));
            second_tv.setText(getString(R.string.Your_dentity_is_verified));
            webView.loadUrl("file:///android_asset/tick.svg");
        } else if (title.equalsIgnoreCase("Failure")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_error_red));
            main_tv.setText(getString(R.string.Verification_Unsuccessful));
            second_tv.setText(getString(R.string.Sorry_Your_Identity_is_not_verified));
            webView.loadUrl("file:///android_asset/cross.svg");
        } else if (title.equalsIgnoreCase("Verification Completed")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_success_green));
            main_tv.setText(title);
            second_tv.setText(message);
            webView.loadUrl("file:///android_asset/like.svg");
        } else if (title.equalsIgnoreCase("Invalid Request")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_error_red));
            main_tv.setText(title);
            second_tv.setText(message);
            webView.loadUrl("file:///android_asset/warning.svg");
        } else if (title.equalsIgnoreCase("Request Unauthorized")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_error_red));
            main_tv.setText("Unauthorized Request");
            second_tv.setText(message);
            webView.loadUrl("file:///android_asset/warning.svg");
        } else if (title.equalsIgnoreCase("Request Timeout")) {
            main_tv.setTextColor(getResources().getColor(R.color.color_error_red));
            main_tv.setText(title);
            second_tv.setText(message);
            webView.loadUrl("file:///android_asset/timeout.svg");
        } else {
            main_tv.setTextColor(getResources().getColor(R.color.color_error_red));
            main_tv.setText(title);
            second_tv.setText(message);
            webView.loadUrl("file:///android_asset/cross.svg");
        }
        return view;
    }

    /**
     * Stays null until setVerificationComplete is called.
     */
    VerificationComplete verificationComplete;

    /**
     * The parameter is typed as ShuftiVerifyActivity, so that activity has to implement
     * VerificationComplete for this assignment to compile.
     */
    public void setVerificationComplete(ShuftiVerifyActivity callbackListener) {
        this.verificationComplete = callbackListener;
    }


    /**
     * Callback that the result screen's button fires.
     */
    public interface VerificationComplete {
        public void onComplete();
    }

}
