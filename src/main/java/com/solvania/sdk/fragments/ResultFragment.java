/*
 * Shows the final outcome screen: a heading, an explanation, an icon and a proceed button.
 * newInstance stores title, message and a privacy flag as arguments, and onCreate reads them.
 * onCreateView then chooses the texts, colour and icon by matching title against known values.
 * Tapping the button calls the ProceedListener given through setListener, if one was set.
 */
package com.solvania.sdk.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.request.SessionStore;

public class ResultFragment extends Fragment {

    /**
     * Assigned only through setListener, and the button checks it for null before use.
     */
    ProceedListener listener;
    Button processedButton;

    private String title;
    private String message;
    /**
     * A string flag: "0" hides the link text and any other value shows it.
     */
    private String privacy;

    WebView webView;
    TextView mainText;
    TextView secondText;
    TextView linkText;
    public ResultFragment(){

    }
    public static ResultFragment newInstance(String title,String message,String privacyPolicy) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putString("message",message);
        args.putString("privacy",privacyPolicy);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            privacy = getArguments().getString("privacy");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_result, container, false);
        mainText = root.findViewById(R.id.main_tv);
        secondText = root.findViewById(R.id.secound_tv);
        linkText = root.findViewById(R.id.link_tv);
        processedButton = root.findViewById(R.id.processed_btn);
        // LinkMovementMethod makes links inside linkText respond to taps instead of showing as
        // plain styled text.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        webView = root.findViewById(R.id.webView);
        if(privacy.equalsIgnoreCase("0")){
            linkText.setVisibility(View.GONE);
        }else{
            linkText.setVisibility(View.VISIBLE);
        }

        processedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProceed();
                }
            }
        });

        // Titles are matched ignoring case and in this order. The first two branches replace both
        // lines with local strings and ignore message, while the others show message beneath. An
        // unmatched title such as "Error" takes the last branch: a red heading with the title
        // itself and a cross icon.
        if(title.equalsIgnoreCase("Success")){
            mainText.setTextColor(getResources().getColor(R.color.color_success_green));
            mainText.setText(getString(R.string.Verified));
            secondText.setText(getString(R.string.your_identity_has_been_verified));
            webView.loadUrl("file:///android_asset/tick.svg");
        }else if(title.equalsIgnoreCase("Failure")){
            mainText.setTextColor(getResources().getColor(R.color.color_error_red));
            mainText.setText(getString(R.string.Verification_Unsuccessful));
            // The failure text comes from SessionStore, not from the message argument.
            secondText.setText(SessionStore.VerificationMessages.getFailureMessage());
            webView.loadUrl("file:///android_asset/cross.svg");
        }else if(title.equalsIgnoreCase("Verification Completed")) {
            mainText.setTextColor(getResources().getColor(R.color.color_success_green));
            mainText.setText(title);
            secondText.setText(message);
            webView.loadUrl("file:///android_asset/like.svg");
        }else if(title.equalsIgnoreCase("Invalid Request")) {
            mainText.setTextColor(getResources().getColor(R.color.color_error_red));
            mainText.setText(title);
            secondText.setText(message);
            webView.loadUrl("file:///android_asset/warning.svg");
        }else if(title.equalsIgnoreCase("Request Unauthorized")) {
            mainText.setTextColor(getResources().getColor(R.color.color_error_red));
            // Unlike the neighbouring branches, the heading here is a string resource rather than
            // the title.
            mainText.setText(R.string.unauthorized_request);
            secondText.setText(message);
            webView.loadUrl("file:///android_asset/warning.svg");
        }else if(title.equalsIgnoreCase("Request Timeout")) {
            mainText.setTextColor(getResources().getColor(R.color.color_error_red));
            mainText.setText(title);
            secondText.setText(message);
            webView.loadUrl("file:///android_asset/timeout.svg");
        }else{
            mainText.setTextColor(getResources().getColor(R.color.color_error_red));
            mainText.setText(title);
            secondText.setText(message);
            webView.loadUrl("file:///android_asset/cross.svg");
        }
        return root;
    }

    /**
     * Implemented by whatever must continue once the user taps the proceed button.
     */
    public interface ProceedListener {
        public void onProceed();

    }

    /**
     * The parameter is an activity class, which must itself implement ProceedListener for this
     * assignment to compile.
     */
    public void setListener(ShuftiVerifyActivity listener) {
        this.listener = listener;
    }
}
