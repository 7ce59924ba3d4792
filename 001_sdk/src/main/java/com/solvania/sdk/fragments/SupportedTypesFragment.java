/*
 * Shows a list of selectable document types for one step of a verification flow and reports the
 * chosen type back. newInstance stores a step number and the request JSON as text in the
 * arguments, and onCreate reads them back. onCreateView parses that step's section of the request
 * and takes its supported_types array, or a built-in default list when the array is absent,
 * unreadable or empty, then fills a ListView through SupportedTypesAdapter. The adapter reports a
 * choice to selectedType, which passes the step and type on to TutorialStateFragment.captureVideo.
 * setSupportedFragment and setContext are meant to run before the view is built, since
 * onCreateView reads both fields.
 */
package com.solvania.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.adapter.SupportedTypesAdapter;
import com.solvania.sdk.listeners.SupportedTypesListner;
import com.solvania.sdk.listeners.TutorialStateFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedTypesFragment extends Fragment implements SupportedTypesListner {
    /**
     * Keys used to store the fragment parameters in its arguments Bundle.
     */
    private static final String STATE = "state";
    private static final String OBJECT = "object";

    /**
     * Receives the type chosen for the current state
     */
    private TutorialStateFragment tutorialStateFragment;

    /**
     * The flow display state of this Fragment
     */
    private int state;
    /**
     * Request JSON held as text; it is parsed again every time the view is created.
     */
    private String requestObj;

    TextView textView;

    TextView tv;
    Button button;
    Context context;

    /**
     * Kept as a field, so when parsing fails or the step is not 1 to 4 it keeps whatever an
     * earlier onCreateView left, or null the first time.
     */
    JSONArray supportedTypes;

    int mSelectedItem;

    SupportedTypesAdapter supportedTypesAdapter;

    /**
     * Default lists used when the request names no types; the document list serves both step 1 and
     * step 4.
     */
    private String[] documentSupportedTypes = new String[]{"id_card", "credit_or_debit_card", "passport", "driving_license"};

    private String[] addressSupportedTypes = new String[]{"id_card", "utility_bill", "bank_statement"};

    private String[] consentSupportedTypes = new String[]{"printed", "handwritten"};

    /**
     * Setter for TutorialStateFragment to provide callback
     *
     * @param tutorialStateFragment which will be interacting with this
     */
    public void setSupportedFragment(TutorialStateFragment tutorialStateFragment) {
        this.tutorialStateFragment = tutorialStateFragment;
    }

    /**
     * Setter for the context used by the list adapter
     *
     * @param context used to build the list adapter
     */
    public void setContext(Context context) {
        // Handed unchanged to the adapter; the fragment does not take its own context for the
        // list.
        this.context = context;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param state           Flow display state of the SupportedTypesFragment.
     * @param supported_types Request object holding the verification settings.
     * @return A new instance of fragment SupportedTypesFragment.
     */
    public static SupportedTypesFragment newInstance(int state, JSONObject supported_types) {
        SupportedTypesFragment fragment = new SupportedTypesFragment();
        Bundle args = new Bundle();
        args.putInt(STATE, state);
        // String.valueOf turns a null request into the text "null", which later fails to parse as
        // an object and ends in the JSONException catch.
        args.putString(OBJECT, String.valueOf(supported_types));
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = getArguments().getInt(STATE);
            requestObj = getArguments().getString(OBJECT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_supported_types, container, false);
        textView = (TextView) view.findViewById(R.id.heading);
        tv = (TextView) view.findViewById(R.id.tv);

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(requestObj);
            // Step numbering: 1 document, 2 address, 3 consent, 4 document_two; any other value
            // leaves the headings and supportedTypes untouched.
            if (state == 1) {
                textView.setText(getString(R.string.document_verifications));

                // getString throws JSONException when the "document" key is missing, which jumps
                // to the outer catch and skips setting supportedTypes for this step.
                JSONObject document = new JSONObject(jsonObject.getString("document"));

                supportedTypes = new JSONArray();
                if (document.has("supported_types")) {
                    // getJSONArray throws when the value is not an array, for example
                    // "supported_types": "passport"; the empty array then stays, and the length
                    // check below swaps in all four default document types.
                    try {
                        supportedTypes = document.getJSONArray("supported_types");
                    } catch (Exception ignored) {
                    }

                    if (supportedTypes.length() == 0) {
                        supportedTypes = new JSONArray(documentSupportedTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(documentSupportedTypes);
                }


            } else if (state == 2) {
                textView.setText(getString(R.string.address_verifications));

                JSONObject address = new JSONObject(jsonObject.getString("address"));

                supportedTypes = new JSONArray();
                if (address.has("supported_types")) {
                    try {
                        supportedTypes = address.getJSONArray("supported_types");
                    } catch (Exception ignored) {
                    }

                    if (supportedTypes.length() == 0) {
                        supportedTypes = new JSONArray(addressSupportedTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(addressSupportedTypes);
                }

            } else if (state == 3) {
                // Only the consent step changes the secondary text, tv; the other steps leave it
                // as the layout sets it.
                tv.setText(getString(R.string.consent_select_doc_type));
                textView.setText(getString(R.string.consent_verifications));

                JSONObject consent = new JSONObject(jsonObject.getString("consent"));

                supportedTypes = new JSONArray();
                if (consent.has("supported_types")) {
                    try {
                        supportedTypes = consent.getJSONArray("supported_types");
                    } catch (Exception ignored) {
                    }
                    if (supportedTypes.length() == 0) {
                        supportedTypes = new JSONArray(consentSupportedTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(consentSupportedTypes);
                }

            } else if (state == 4) {
                textView.setText(getString(R.string.document_two_verifications));

                JSONObject document_two = new JSONObject(jsonObject.getString("document_two"));

                supportedTypes = new JSONArray();
                if (document_two.has("supported_types")) {
                    try {
                        supportedTypes = document_two.getJSONArray("supported_types");
                    } catch (Exception ignored) {
                    }
                    if (supportedTypes.length() == 0) {
                        supportedTypes = new JSONArray(documentSupportedTypes);
                    }
                } else {
                    supportedTypes = new JSONArray(documentSupportedTypes);
                }


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView list = (ListView) view.findViewById(R.id.list);

        ArrayList<String> arrayList = new ArrayList<String>();

        // A null list, reached through an unknown step or a parse failure before the first
        // assignment, shows no list and triggers no capture.
        if (supportedTypes != null) {

            if (supportedTypes.length() > 0) {
                for (int i = 0; i < supportedTypes.length(); i++) {
                    try {
                        // An element that cannot be read as a string is logged and skipped, so the
                        // displayed list can be shorter than the JSON array.
                        arrayList.add(supportedTypes.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Create the adapter to convert the array to views
                supportedTypesAdapter = new SupportedTypesAdapter(context, arrayList, this);
                // Attach the adapter to a ListView
                list.setAdapter(supportedTypesAdapter);

            } else {
                // An empty list skips selection and starts capture at once with the fixed type
                // "document".
                tutorialStateFragment.captureVideo(state, "document");
            }
        }

        return view;
    }

    @Override
    public void selectedType(String type) {
        // Forwards the current step with the chosen type, for example step 2 with "utility_bill";
        // a callback that was never set throws NullPointerException here.
        tutorialStateFragment.captureVideo(state, type);
    }
}
