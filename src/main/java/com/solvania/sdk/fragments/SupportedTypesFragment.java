/*
 * Lists the document kinds a user may choose from for one verification step and reports the
 * choice. The number in state selects a section of the request JSON: 1 is document, 2 is address,
 * 3 is consent and 4 is document_two. That section's supported_types array fills the list, and a
 * fixed default list is used when the array is absent, empty or not an array. SupportedTypeAdapter
 * gets this fragment as its ErrorListener, and onError relays the picked type, together with
 * state, to the VerifyResult listener. The listener and context come from the setters or, failing
 * those, from onAttach.
 */
package com.solvania.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.shuftipro.R;
import com.solvania.sdk.adapters.SupportedTypeAdapter;
import com.solvania.sdk.listeners.ErrorListener;
import com.solvania.sdk.listeners.VerifyResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedTypesFragment extends Fragment implements ErrorListener {
    TextView headingText;
    Context context;
    private VerifyResult listener;
    TextView bodyText;
    private int state;
    private String objectJson;
    JSONArray supportedTypes;
    SupportedTypeAdapter adapter;
    /**
     * Default type lists: documentTypes serves states 1 and 4, addressTypes serves state 2 and
     * consentTypes serves state 3.
     */
    private String[] documentTypes = {"id_card", "credit_or_debit_card", "passport", "driving_license"};
    private String[] addressTypes = {"id_card","utility_bill","bank_statement"};
    private String[] consentTypes = {"printed","handwritten"};

    /**
     * The JSON is stored in its string form so it fits in the Bundle; a null object becomes the
     * text "null", which later fails to parse as an object.
     */
    public static SupportedTypesFragment newInstance(int state, JSONObject object) {
        SupportedTypesFragment fragment = new SupportedTypesFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putString("object", String.valueOf(object));
        fragment.setArguments(args);
        return fragment;

    }


    public void setListener(VerifyResult listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SupportedTypesFragment() {
    }

    /**
     * A fragment that the framework recreates gets no setter calls, so it falls back to the
     * activity it is attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context == null) {
            this.context = context;
        }
        if (listener == null && context instanceof VerifyResult) {
            listener = (VerifyResult) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            objectJson = getArguments().getString("object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_supported_types, container, false);
        headingText = root.findViewById(R.id.heading);
        bodyText = root.findViewById(R.id.tv);
        try {
            // Parsed again on every view creation. Any JSONException here, including a missing
            // section key, since getString throws for absent keys, is caught below and leaves
            // supportedTypes as it was.
            JSONObject jsonObject = new JSONObject(objectJson);
            if(state == 1) {
                headingText.setText(getString(R.string.document_verifications));
                JSONObject doc = new JSONObject(jsonObject.getString("document"));
                supportedTypes = new JSONArray();
                // Three cases end in the defaults: no supported_types key, a value that
                // getJSONArray throws on (caught, leaving the empty array made just before), or an
                // empty array. For example, state 1 with "supported_types": [] gives id_card,
                // credit_or_debit_card, passport and driving_license.
                if (doc.has("supported_types")) {
                    try{
                        supportedTypes = doc.getJSONArray("supported_types");

                    }catch (Exception e){
                        // not an array: the defaults below are used
                    }
                    if(supportedTypes.length()==0) {
                        supportedTypes = new JSONArray(documentTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(documentTypes);
                }

            }else if(state == 2){
                headingText.setText(getString(R.string.address_verifications));
                JSONObject doc = new JSONObject(jsonObject.getString("address"));
                supportedTypes = new JSONArray();
                if (doc.has("supported_types")) {
                    try{
                        supportedTypes = doc.getJSONArray("supported_types");

                    }catch (Exception e){
                        // not an array: the defaults below are used
                    }
                    if(supportedTypes.length()==0) {
                        supportedTypes = new JSONArray(addressTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(addressTypes);
                }
            }else if(state == 3){
                // Only the consent step replaces the body text; the other steps keep the text from
                // the layout.
                bodyText.setText(getString(R.string.consent_select_doc_type));
                headingText.setText(getString(R.string.consent_verifications));
                JSONObject doc = new JSONObject(jsonObject.getString("consent"));
                supportedTypes = new JSONArray();
                if (doc.has("supported_types")) {
                    try{
                        supportedTypes = doc.getJSONArray("supported_types");

                    }catch (Exception e){
                        // not an array: the defaults below are used
                    }
                    if(supportedTypes.length()==0) {
                        supportedTypes = new JSONArray(consentTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(consentTypes);
                }
            }else if(state == 4){
                headingText.setText(getString(R.string.document_two_verifications));
                // The second document step reads its own section but shares the document defaults.
                JSONObject doc = new JSONObject(jsonObject.getString("document_two"));
                supportedTypes = new JSONArray();
                if (doc.has("supported_types")) {
                    try{
                        supportedTypes = doc.getJSONArray("supported_types");

                    }catch (Exception e){
                        // not an array: the defaults below are used
                    }
                    if(supportedTypes.length()==0) {
                        supportedTypes = new JSONArray(documentTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(documentTypes);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        ListView simpleList = root.findViewById(R.id.list);
        ArrayList<String> onlySupported = new ArrayList<>();
        // For state values other than 1 to 4, nothing above assigns supportedTypes, so it keeps
        // its previous value, which is null on first creation.
        if (supportedTypes != null) {
            if (supportedTypes.length() > 0) {
                for (int k = 0; k < supportedTypes.length(); k++) {
                    try {
                        // An element for which getString throws is logged and skipped, so the list
                        // can hold fewer items than the array.
                        onlySupported.add(supportedTypes.getString(k));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter = new SupportedTypeAdapter(context, onlySupported, this);
                simpleList.setAdapter(adapter);
            } else {
                // An empty list skips the chooser and reports the step at once, always with the
                // type "document" whatever the state.
                listener.onResult(state, "document", "","");
            }
        }
        return root;
    }

    /**
     * The adapter reports the tapped type, which is passed on for the current state.
     */
    @Override
    public void onError(String type) {
        // Same callback shape as the proof option buttons but with an empty action label; state
        // tells the receiver which step the type belongs to.
        listener.onResult(state,type,"","");
    }
}
