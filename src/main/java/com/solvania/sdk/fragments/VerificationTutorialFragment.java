/*
 * Shows an instruction screen before a verification capture step, choosing the heading,
 * illustration and instruction lines from an integer state and a mode string. newInstance stores
 * the state and mode in the fragment arguments. onCreateView inflates the layout, binds the views
 * and reads those arguments back. It then lets an attached listener replace the state and calls
 * showState to fill the views. The capture button sends the current state to the listener, so
 * setListener has to run before the view is created for the listener's status code to decide what
 * is shown.
 */
package com.solvania.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.VerifyResult;
import com.solvania.sdk.request.SessionStore;

public class VerificationTutorialFragment extends Fragment {

    private Button captureButton;
    /**
     * Values 0 to 4 each pick a branch in showState; any other value only makes the image border
     * visible and leaves the layout's own texts and sections as inflated.
     */
    private int currentState = 0; // Track the state, default to 0 (face verification)
    WebView webView;
    private LinearLayout fourthInstructionSection, fifthInstructionSection, verificationImageBorder, allInstructionsContainer;
    private TextView headingTextView, instructionHeadingTextView, instructionTextView, secondInstructionTextView, thirdInstructionTextView, fourthInstructionTextView, fifthInstructionTextView;
    private VerifyResult listener; // Listener for capture button click
    /**
     * Only checked with contains("video"), so a mode such as "video" or "photo_video" picks the
     * video strings and anything else, including this empty default, picks the image strings.
     */
    private String verificationMode = "";

    /**
     * The keys written here must match the ones read in onCreateView; keeping them in the
     * arguments Bundle lets the framework restore them when it recreates the fragment.
     */
    public static VerificationTutorialFragment newInstance(int currentState, String verificationMode) {
        VerificationTutorialFragment fragment = new VerificationTutorialFragment();

        // Pass the state as an argument
        Bundle args = new Bundle();
        args.putInt("currentState", currentState);
        args.putString("verification_mode",verificationMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        captureButton = rootView.findViewById(R.id.btn_capture);
        headingTextView = rootView.findViewById(R.id.headingTextView);
        instructionHeadingTextView = rootView.findViewById(R.id.instructionHeadingTextView);
        instructionTextView = rootView.findViewById(R.id.instructionTextView);
        secondInstructionTextView = rootView.findViewById(R.id.secondInstructionTextView);
        thirdInstructionTextView = rootView.findViewById(R.id.thirdInstructionTextView);
        fourthInstructionTextView = rootView.findViewById(R.id.fourthInstructionTextView);
        fifthInstructionTextView = rootView.findViewById(R.id.fiveInstructionTextView);
        fourthInstructionSection = rootView.findViewById(R.id.fourthInstructionSection);
        fifthInstructionSection = rootView.findViewById(R.id.fifthInstructionSection);
        allInstructionsContainer = rootView.findViewById(R.id.all_instructions_container);
        // These values are raw pixels, not density-independent units, so the 30-pixel side inset
        // looks narrower on denser screens.
        allInstructionsContainer.setPadding(30, 0, 30,0);
        verificationImageBorder = rootView.findViewById(R.id.verification_image_border);
        webView = rootView.findViewById(R.id.webView);

        // Retrieve the state passed from arguments
        Bundle args = getArguments();
        // Without arguments, currentState stays 0 and verificationMode stays "", giving the face
        // screen with image instructions; with arguments but no mode key, the mode falls back to
        // "video".
        if (args != null) {
            currentState = args.getInt("currentState", 0);
            verificationMode = args.getString("verification_mode", "video");
        }

        // Forward capture button clicks to the listener, if one is set
        captureButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onResult(currentState, "", "", "");
            }
        });

        // The listener's status code wins over the state passed to newInstance, e.g.
        // newInstance(1, "video") with a listener returning 3 shows the consent screen.
        if(listener != null){
            currentState = listener.getStatusCode();
        }
        // Show the correct content based on the state
        showState();

        return rootView;
    }

    // To Set the Listener
    public void setListener(VerifyResult listener) {
        this.listener = listener;
    }

    /**
     * Needs the views bound in onCreateView, so it must not run before the view exists. Each case
     * except the default sets both optional sections' visibility itself, so calling it again after
     * changing currentState does not carry over the previous layout.
     */
    public void showState() {
        // Adjust UI based on state
        // The border is shown for every state, including unknown ones.
        verificationImageBorder.setVisibility(View.VISIBLE);

        switch (currentState) {
            case 0:
                // Face Verification State
                fifthInstructionSection.setVisibility(View.GONE);
                fourthInstructionSection.setVisibility(View.GONE);
                webView.loadUrl("file:///android_asset/face_verification.svg");
                headingTextView.setText(getString(R.string.face_verifications));
                instructionHeadingTextView.setText(getString(R.string.instructions));
                // getText keeps any styling spans in the string resource, while getString used for
                // the headings returns plain text.
                instructionTextView.setText(getText((verificationMode.contains("video") ? R.string.face_first_video : R.string.face_first_image )));
                secondInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.face_second_video : R.string.face_second_image)));
                thirdInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.face_third_video : R.string.face_third_image)));
                break;

            case 1:
                // Document Verification State
                fifthInstructionSection.setVisibility(View.VISIBLE);
                fourthInstructionSection.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/document_verification.svg");
                headingTextView.setText(getString(R.string.document_verifications));
                instructionHeadingTextView.setText(getString(R.string.instructions));
                // updating instruction view based on the verification mode
                instructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_first_video : R.string.document_first_image)));
                secondInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_fourth_image : R.string.address_fourth_image)));
                thirdInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_third_video : R.string.document_third_image)));
                fourthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_fourth_video : R.string.document_fourth_image)));
                fifthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_second_image : R.string.address_second_image)));
                break;

            case 2:
                // Address Verification State

                fifthInstructionSection.setVisibility(View.VISIBLE);
                fourthInstructionSection.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/address_verification.svg");
                headingTextView.setText(getString(R.string.address_verifications));
                instructionHeadingTextView.setText(getString(R.string.instructions));
                instructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_first_video : R.string.address_first_image)));
                secondInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_second_video : R.string.address_second_image)));
                thirdInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_third_video : R.string.address_third_image)));
                fourthInstructionTextView.setText(getText(R.string.address_fourth_image));
                fifthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_fifth_image : R.string.address_fifth_image)));
                break;

            case 3:
                // Consent Verification State
                fifthInstructionSection.setVisibility(View.VISIBLE);
                fourthInstructionSection.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/consent_verification.svg");
                headingTextView.setText(getString(R.string.consent_verifications));
                instructionHeadingTextView.setText(getString(R.string.instructions));
                instructionTextView.setText(getText((verificationMode.contains("video") ? R.string.consent_first_video : R.string.consent_first_image)));
                secondInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.consent_second_video : R.string.consent_second_image)));
                thirdInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.consent_third_video : R.string.consent_third_video)));
                fourthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.consent_fourth_video : R.string.consent_fourth_image)));

                // The session configuration overrides the mode-based fourth line set just above:
                // "printed" or "Printed" selects consent_fourth_video, "handwritten" selects
                // consent_fourth_image, and any other value or null hides the fourth section
                // entirely.
                if(SessionStore.request.getConfiguration() != null){
                    if(SessionStore.request.getConfiguration().equalsIgnoreCase("printed")){
                        fourthInstructionTextView.setText(R.string.consent_fourth_video);
                    }else if(SessionStore.request.getConfiguration().equalsIgnoreCase("handwritten")){
                        fourthInstructionTextView.setText(R.string.consent_fourth_image);
                    }else{
                        fourthInstructionSection.setVisibility(View.GONE);
                    }
                }else{
                    fourthInstructionSection.setVisibility(View.GONE);
                }

                // Runs after the configuration check, so the fifth line is shown whichever branch
                // was taken above.
                fifthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.consent_fifth_video : R.string.consent_fifth_video)));
                break;

            // Uses the same illustration and instruction strings as the document state and differs
            // only in its heading resource.
            case 4:
                fifthInstructionSection.setVisibility(View.VISIBLE);
                fourthInstructionSection.setVisibility(View.VISIBLE);
                webView.loadUrl("file:///android_asset/document_verification.svg");
                headingTextView.setText(getString(R.string.document_two_verifications));
                instructionHeadingTextView.setText(getString(R.string.instructions));
                // updating instruction view based on the verification mode
                instructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_first_video : R.string.document_first_image)));
                secondInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_fourth_image : R.string.address_fourth_image)));
                thirdInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_third_video : R.string.document_third_image)));
                fourthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.document_fourth_video : R.string.document_fourth_image)));
                fifthInstructionTextView.setText(getText((verificationMode.contains("video") ? R.string.address_second_image : R.string.address_second_image)));
                break;
            // An unknown state leaves every text, section and the WebView as they were, showing
            // only the border made visible at the top.
            default:
                break;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
