/*
 * Shows a searchable list of countries to pick an issuing country from. newInstance packs the
 * callback, state and two type strings into the arguments bundle, and onCreate unpacks them.
 * onCreateView sets the prompt, builds the list through loadCountries and then wires the search
 * field to the adapter's filter. The country that the phone's network or locale reports comes
 * first, and the rest follow in the order of the bundled JSON array. The callback, state and type
 * strings are passed to CountryAdapter unchanged.
 */
package com.solvania.sdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.adapters.CountryAdapter;
import com.solvania.sdk.listeners.VerifyResult;
import com.solvania.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectionFragment extends Fragment {
    private VerifyResult listener;
    private int state;
    private String imageType;
    private CountryAdapter adapter;
    private TextView selectionText;
    private String supportedType;
    private EditText searchBar;
    public CountrySelectionFragment() {
    }

    /**
     * putParcelable accepts only a Parcelable, so the VerifyResult callback travels inside the
     * arguments bundle rather than through a setter.
     */
    public static CountrySelectionFragment newInstance(VerifyResult listener, int state, String supportedType, String imageType) {
        CountrySelectionFragment fragment = new CountrySelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("country_listener", listener);
        args.putString("supported_type", supportedType);
        args.putString("image_type", imageType);
        args.putInt("state",state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listener = getArguments().getParcelable("country_listener");
            supportedType = getArguments().getString("supported_type");
            imageType = getArguments().getString("image_type");
            state = getArguments().getInt("state");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_country_selection, container, false);
        selectionText = root.findViewById(R.id.selection_text);
        // The prompt embeds the supported type as formatted by Utils; the rest of the sentence is
        // a fixed English string.
        selectionText.setText("Choose your "+ Utils.formatSupportedType(getContext(), supportedType)+" issuing country/region");
        searchBar = root.findViewById(R.id.search_bar);
        // loadCountries assigns adapter before the watcher below is registered, and the watcher
        // reads that field on every edit.
        loadCountries(root);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters with the whole current text, so clearing the field passes
                // an empty string to the filter.
                adapter.getFilter().filter(s.toString());
            }
        });

        return root;
    }

    /**
     * Builds two parallel lists, display names and codes, where index i in one belongs with index
     * i in the other; CountryAdapter receives both.
     */
    public void loadCountries(View root){
        RecyclerView countryList = root.findViewById(R.id.country_list);
        ArrayList<String> countries = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();
        try {
            JSONArray jsonArr = new JSONArray(Utils.loadJSONFromAsset(getContext()));
            final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);


            // getNetworkCountryIso gives the country of the registered mobile network as a
            // two-letter ISO code, such as "de".
            String detectedCountry = tm.getNetworkCountryIso();
            // Fall back to the device locale when the network reports no country
            if (detectedCountry == null || detectedCountry.isEmpty())
                detectedCountry = getContext().getResources().getConfiguration().locale.getCountry();


            // The detected country is listed first and skipped further down
            Locale loc = new Locale("", detectedCountry);
            // A Locale with an empty language and only a region yields that region's name in the
            // default display language; for example, region "de" gives "Germany" on an English
            // device.
            countries.add(loc.getDisplayCountry());
            codes.add(detectedCountry);
            for (int k = 0; k < jsonArr.length(); k++) {
                JSONObject jsonObjectCountry = jsonArr.getJSONObject(k);
                String name = jsonObjectCountry.getString("name");
                String code = jsonObjectCountry.getString("iso_code");
                // Duplicates are found by name, ignoring case, not by iso_code, so an entry is
                // dropped only when its name equals the display name computed above.
                if(!name.equalsIgnoreCase(loc.getDisplayCountry())) {
                    countries.add(name);
                    codes.add(code);
                }
            }

            adapter = new CountryAdapter(getContext(), countries, codes, listener, imageType, state, supportedType);
            countryList.setLayoutManager(new LinearLayoutManager(getContext()));
            // setHasFixedSize tells RecyclerView that item changes never resize the list view
            // itself, so it can skip a layout pass.
            countryList.setHasFixedSize(true);
            countryList.setItemAnimator(new DefaultItemAnimator());
            countryList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


}
