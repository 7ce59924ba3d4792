/*
 * Builds the screen shown before a capture step. An integer type from 0 to 4 selects the heading,
 * icon and instruction strings, and the mode string selects photo or video wording. For most types
 * the country and the supported document type are appended to the instruction. newInstance packs
 * six values into arguments that onCreate reads back; onCreateView normalises the document type
 * text, fills the views and wires two buttons. Both buttons report the current type to the
 * ReadyStateFragment callback registered with setReadyFragmentCB: false as the second argument for
 * the ready button, true for the skip button.
 */
package com.solvania.sdk.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.shuftipro.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadyToTakeFragment extends Fragment {
    private static final String TYPE = "type";
    /**
     * The bundle key text is "mood"; newInstance and onCreate both go through this constant, so
     * the two sides always match.
     */
    private static final String MODE = "mood";
    private static final String COUNTRY = "country";
    private static final String KEY = "key";
    private static final String FORCE_CAPTURE = "forceCapture";
    private static final String SUPPORTED_TYPE = "supportedType";
    /**
     * Values 0 through 4 each select a branch in onCreateView; any other value leaves the heading,
     * image and both text lines untouched by this code.
     */
    private int currentType;
    private String verificationMode, countryName;
    /**
     * Decides whether the skip button's visibility is set at all, and for types 1 and 4 whether
     * the backside prompts are used instead of the front prompts.
     */
    private boolean hint;
    private boolean forceCapture;
    /**
     * This default only survives when the fragment has no arguments; otherwise onCreate replaces
     * it with the value newInstance stored.
     */
    private String supportedTypes = "document";


    ImageView main_image;
    Button ready_btn, skip_btn;
    TextView first_line, second_line,headingTextView;
    /**
     * Scratch holders for the photo and video forms of the instruction; each branch fills both,
     * and the mode then picks one of them for the second line.
     */
    String ImageText;
    String VideoText;

    public ReadyToTakeFragment() {
    }

    /**
     * The hint flag is stored under the KEY constant. All six values go into the Bundle, so a
     * recreated fragment rebuilds the same screen.
     */
    public static ReadyToTakeFragment newInstance(int type, String mode, String country, boolean hint, String supportedTypes, boolean forceCapture) {
        ReadyToTakeFragment fragment = new ReadyToTakeFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(MODE, mode);
        args.putString(COUNTRY, country);
        args.putBoolean(KEY, hint);
        args.putString(SUPPORTED_TYPE, supportedTypes);
        args.putBoolean(FORCE_CAPTURE, forceCapture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each field is read back with the same key constant newInstance used to store it.
            currentType = getArguments().getInt(TYPE);
            verificationMode = getArguments().getString(MODE);
            countryName = getArguments().getString(COUNTRY);
            hint = getArguments().getBoolean(KEY);
            supportedTypes = getArguments().getString(SUPPORTED_TYPE);
            forceCapture = getArguments().getBoolean(FORCE_CAPTURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ready_to_take, container, false);

        // Normalises the document type for display. For example "id_card" becomes "id card",
        // capitalize turns that into "Id Card", and the check below rewrites it to "ID Card";
        // "driving_license" ends as "Driving License".
        supportedTypes = supportedTypes.replaceAll("_", " ");
        supportedTypes = capitalize(supportedTypes);
        if(supportedTypes.equalsIgnoreCase("Id card")){
            supportedTypes="ID Card";
        }
        first_line = view.findViewById(R.id.first_line);
        second_line = view.findViewById(R.id.second_line);
        main_image = view.findViewById(R.id.main_image);
        headingTextView = view.findViewById(R.id.headingTextView);
        ready_btn = view.findViewById(R.id.ready_btn);
        skip_btn = view.findViewById(R.id.skip_btn);
        // The skip button's visibility is only changed when hint is true, and then it is hidden if
        // forceCapture is set. With hint false the layout's own visibility stands.
        if (hint) {
            if (forceCapture){
                skip_btn.setVisibility(View.GONE);
            } else {
                skip_btn.setVisibility(View.VISIBLE);
            }
        }
        // Every branch tests whether the mode contains "image" with a case-sensitive contains. A
        // mode of "image_only" therefore gets the photo wording, while "video" or "Image" gets the
        // video wording.
        if (currentType == 0) {
            headingTextView.setText(getString(R.string.face_verifications));
            main_image.setImageResource(R.drawable.face_icon);
            first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
            second_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_face_image) : getText(R.string.ready_to_take_face_video));
        } else if (currentType == 1) {
            // With hint set, type 1 uses the backside prompts; without it, the front prompts
            // further down.
            if (hint) {
                headingTextView.setText(getString(R.string.document_verifications));
                main_image.setImageResource(R.drawable.document_icon);
                first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
                // With a country, the instruction is the prompt, the country and the type joined
                // by single spaces, e.g. prompt + " " + "France" + " " + "Passport".
                if (!countryName.isEmpty()) {
                    // Passports get their own prompt resources and any other type uses the generic
                    // one. capitalize has already turned the value into "Passport", which
                    // equalsIgnoreCase still matches.
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_backside_of_passport) + " " + countryName + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside_of_passport) + " " + countryName + " " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image_backside) + " " + countryName + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside) + " " + countryName + " " + supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                } else {
                    // Without a country, only the prompt and the type are joined.
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_backside_of_passport) + "  " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside_of_passport) + "  " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image_backside) + "  " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside) + "  " + supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }
            } else {
                // Front-side wording for type 1; the country and passport handling mirror the
                // backside branch above.
                headingTextView.setText(getString(R.string.document_verifications));
                main_image.setImageResource(R.drawable.document_icon);
                first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
                if (!countryName.isEmpty()) {
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + countryName+" "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + countryName+" "+supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image) + " " + countryName+" "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video) + " " + countryName+" "+supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }else {
                    if(supportedTypes.equalsIgnoreCase("passport")) {
                        ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image) + " "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video) + " "+supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }
            }

        } else if (currentType == 2) {
            // In the address step, passports reuse the document passport prompts and other types
            // use the address prompts.
            headingTextView.setText(getString(R.string.address_verifications));
            main_image.setImageResource(R.drawable.document_icon);
            first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
            if (!countryName.isEmpty()) {
                if (supportedTypes.equalsIgnoreCase("passport")) {
                    ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + countryName + " " + supportedTypes;
                    VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + countryName + " " + supportedTypes;
                } else {
                    ImageText = getText(R.string.ready_to_take_addressImage) + " " + countryName + " " + supportedTypes;
                    VideoText = getText(R.string.ready_to_take_addressVideo) + " " + countryName + " " + supportedTypes;
                }
                second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
            } else {
                if (supportedTypes.equalsIgnoreCase("passport")) {
                    ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + countryName + " " + supportedTypes;
                    VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + countryName + " " + supportedTypes;
                } else {
                    ImageText = getText(R.string.ready_to_take_addressImage) + " " + supportedTypes;
                    VideoText = getText(R.string.ready_to_take_addressVideo) + " " + supportedTypes;
                }
                second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
            }

        } else if (currentType == 3) {
            // The consent step ignores country and document type, and the mode alone picks one of
            // two fixed strings. getString returns plain text without the styling that getText,
            // used in the other branches, would keep.
            headingTextView.setText(getString(R.string.consent_verify));
            main_image.setImageResource(R.drawable.document_icon);
            first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
            ImageText = getString(R.string.ready_to_take_consent_image);
            VideoText = getString(R.string.ready_to_take_consent_video);
            second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
        } else if (currentType == 4) {
            // Same structure as type 1, except for the heading resource.
            if (hint) {
                headingTextView.setText(getString(R.string.document_two_verifications));
                main_image.setImageResource(R.drawable.document_icon);
                first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
                if (!countryName.isEmpty()) {
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_backside_of_passport) + " " + countryName + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside_of_passport) + " " + countryName + " " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image_backside) + " " + countryName + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside) + " " + countryName + " " + supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                } else {
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_backside_of_passport) + "  " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside_of_passport) + "  " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image_backside) + "  " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_backside) + "  " + supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }
            } else {
                headingTextView.setText(getString(R.string.document_two_verifications));
                main_image.setImageResource(R.drawable.document_icon);
                first_line.setText(verificationMode.contains("image") ? getText(R.string.ready_to_take_photo) : getText(R.string.ready_to_take_video));
                if (!countryName.isEmpty()) {
                    if(supportedTypes.equalsIgnoreCase("passport")){
                        ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + countryName+" "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + countryName+" "+supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image) + " " + countryName+" "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video) + " " + countryName+" "+supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }else {
                    if(supportedTypes.equalsIgnoreCase("passport")) {
                        ImageText = getText(R.string.ready_to_take_document_image_of_passport) + " " + supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video_of_passport) + " " + supportedTypes;
                    }else {
                        ImageText = getText(R.string.ready_to_take_document_image) + " "+supportedTypes;
                        VideoText = getText(R.string.ready_to_take_document_video) + " "+supportedTypes;
                    }
                    second_line.setText(verificationMode.contains("image") ? ImageText : VideoText);
                }
            }

        }
        // The ready button reports the current type with false and the skip button reports it with
        // true. The null checks make both taps do nothing until setReadyFragmentCB has been
        // called.
        ready_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readyStateFragment != null) {
                    readyStateFragment.ReadyVideo(currentType, false);
                }
            }
        });

        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readyStateFragment != null) {
                    readyStateFragment.ReadyVideo(currentType, true);
                }
            }
        });


        return view;
    }

    /**
     * Stays null until setReadyFragmentCB registers a listener.
     */
    ReadyStateFragment readyStateFragment;

    public void setReadyFragmentCB(ReadyStateFragment callbackListener) {
        this.readyStateFragment = callbackListener;
    }

    /**
     * The boolean parameter is true only when the call comes from the skip button.
     */
    public interface ReadyStateFragment {
        public void ReadyVideo(int type, boolean hint);
    }

    // Upper-cases the first letter of each word and lower-cases the rest
    private String capitalize(final String line) {
        StringBuffer cap = new StringBuffer();
        // A word is a run of ASCII letters, since CASE_INSENSITIVE lets [a-z] match upper case
        // too. Digits, spaces and underscores pass through untouched, so "pASSPORT 2" becomes
        // "Passport 2". Each replacement holds only letters, so appendReplacement finds no $ or
        // backslash to interpret.
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            m.appendReplacement(cap, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        // appendTail copies whatever follows the last match; if nothing matched, the whole input
        // comes back unchanged.
        return m.appendTail(cap).toString();
    }
}
