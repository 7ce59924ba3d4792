/*
 * Shows a consent screen where tapping the check icon, its row or the text toggles agreement, and
 * the continue button's background and enabled state follow that toggle. A phrase inside the text
 * opens a web page through an ACTION_VIEW intent. Continue calls onStarted and cancel calls
 * onCompleted on the listener set through setConsentListener.
 */
package com.solvania.sdk.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.CompletionListener;

public class ConsentFragment extends Fragment implements View.OnClickListener {


    Button continueButton,cancelButton;
    TextView linkView;
    /**
     * Starts false and flips on each tap on the icon, the row or the text, so it tracks the check
     * state on screen.
     */
    boolean checked = false;
    ImageView checkIcon;
    LinearLayout agreeLayout;

    /**
     * Must be set before continue or cancel is tapped, since onClick calls it without a null
     * check.
     */
    private CompletionListener consentListener;


    public static ConsentFragment newInstance(String isoCode,String countryName) {
        return new ConsentFragment();
    }

    public void setConsentListener(CompletionListener consentListener)
    {
        this.consentListener = consentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        continueButton = view.findViewById(R.id.con_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        checkIcon = view.findViewById(R.id.check);
        SpannableString ss = new SpannableString(getString(R.string.agree));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri=Uri.parse("https://sampleapp.example/privacy-policy");
                Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // The link covers characters 52 to 65 of the agree string, because the end index is
        // exclusive; changing that string's text or language means moving these offsets.
        ss.setSpan(clickableSpan, 52, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkView = view.findViewById(R.id.link_tv);
        linkView.setText(ss);
        // LinkMovementMethod makes the span respond to taps, and the transparent highlight hides
        // the tap colour.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        linkView.setHighlightColor(Color.TRANSPARENT);
        // The text view toggles agreement as well as holding the link.
        linkView.setOnClickListener(this);
        checkIcon.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        agreeLayout = view.findViewById(R.id.agree_layout);
        agreeLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;

    }

    @Override
    public void onClick(View v) {
        // Each tap flips between unchecked, with continue disabled, and checked, with continue
        // enabled, swapping the icon and the button background to match.
        if(v == checkIcon || v == agreeLayout || v == linkView){
            if(checked){
                checkIcon.setImageResource(R.drawable.radio_icon_uncheck);
                continueButton.setBackgroundResource(R.drawable.account_type_border_grey);
                continueButton.setEnabled(false);
                checked = false;
            }else{
                checkIcon.setImageResource(R.drawable.radio_icon_check);
                continueButton.setBackgroundResource(R.drawable.blue_round_button);
                continueButton.setEnabled(true);
                checked = true;
            }

        }else if(v == continueButton){
            // Continue reports onStarted and cancel reports onCompleted.
            consentListener.onStarted();
        }else if(v == cancelButton){
            consentListener.onCompleted();
        }
    }
}
