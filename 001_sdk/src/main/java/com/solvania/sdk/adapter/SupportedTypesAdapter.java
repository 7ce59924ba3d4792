/*
 * Shows a list of document-type keys such as "id_card" as rows with a readable title and a
 * matching icon, and reports a tapped row's raw key to the SupportedTypesListner. Each position
 * gets its own view type, so a recycled view only comes back for the position that built it. That
 * is why getView sets up the title, icon and click handler only when it inflates a new row.
 * Observers are not kept, so later edits to the list are not pushed to the list view.
 */
package com.solvania.sdk.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.SupportedTypesListner;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportedTypesAdapter implements ListAdapter {
    ArrayList<String> arrayList;
    Context context;
    SupportedTypesListner supportedTypesListner;
    int tempPosition = 0;

    public SupportedTypesAdapter(Context context, ArrayList<String> arrayList, SupportedTypesListner supportedTypesListner) {
        this.arrayList = arrayList;
        this.context = context;
        this.supportedTypesListner = supportedTypesListner;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the key string; the key reaches callers only through the
        // click listener.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String subjectData = arrayList.get(position);
        if (convertView == null) {
            LayoutInflater inflter = LayoutInflater.from(context);
            convertView = inflter.inflate(R.layout.supported_type_item, null);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the raw key with underscores, not the display title, and captures the
                    // key of the position that inflated this row.
                    supportedTypesListner.selectedType(subjectData);
                }
            });

            TextView tittle = (TextView) convertView.findViewById(R.id.title);

            ImageView imag = (ImageView) convertView.findViewById(R.id.list_image);
            // For example "driving_license" becomes "driving license", and capitalize then gives
            // "Driving License".
            String finalString = subjectData.replaceAll("_", " ");
            String CaptalizeString = capitalize(finalString);
            // Three keys get fixed titles instead of plain capitalizing: "id card" would otherwise
            // read "Id Card", and the two note types gain the word Note.
            if ((CaptalizeString).equalsIgnoreCase("Id card")) {

                CaptalizeString = "ID Card";

            } else if ((CaptalizeString).equalsIgnoreCase("Printed")) {

                CaptalizeString = "Printed Note";

            } else if ((CaptalizeString).equalsIgnoreCase("Handwritten")) {
                CaptalizeString = "Handwritten Note";
            }

            tittle.setText(CaptalizeString);

            // The icon is matched on the spaced key, ignoring case, so "PASSPORT" and "passport"
            // get the same icon; any key not listed gets the default icon.
            if ((finalString).equalsIgnoreCase("passport")) {
                imag.setImageResource(R.drawable.passport_type);

            } else if ((finalString).equalsIgnoreCase("id card")) {
                imag.setImageResource(R.drawable.id_card_type);

            } else if ((finalString).equalsIgnoreCase("driving license")) {

                imag.setImageResource(R.drawable.driving_license_type);
            } else if ((finalString).equalsIgnoreCase("credit or debit card")) {
                imag.setImageResource(R.drawable.credit_card_type);

            } else if ((finalString).equalsIgnoreCase("utility bill")) {

                imag.setImageResource(R.drawable.utility_bill_type);
            } else if ((finalString).equalsIgnoreCase("bank statement")) {
                imag.setImageResource(R.drawable.bank_statement_type);

            } else if ((finalString).equalsIgnoreCase("rent agreement")) {
                imag.setImageResource(R.drawable.rent_aggrigation_type);

            } else if ((finalString).equalsIgnoreCase("employer letter")) {
                imag.setImageResource(R.drawable.employer_later_type);
            } else if ((finalString).equalsIgnoreCase("insurance agreement")) {
                imag.setImageResource(R.drawable.insurance_aggrement_type);

            } else if ((finalString).equalsIgnoreCase("tax bill")) {
                imag.setImageResource(R.drawable.tax_bill_type);

            } else if ((finalString).equalsIgnoreCase("printed")) {
                imag.setImageResource(R.drawable.printed_type);

            } else if ((finalString).equalsIgnoreCase("handwritten")) {
                imag.setImageResource(R.drawable.handwrittern_type);
            } else {
                imag.setImageResource(R.drawable.default_type);
            }

        }
        return convertView;
    }

    /**
     * Capitalizes each run of ASCII letters, first letter upper and the rest lower, and leaves
     * spaces, digits and other characters as they are, so "credit or debit card" becomes "Credit
     * Or Debit Card". The replacement only ever holds letters, so appendReplacement never meets a
     * $ or backslash that it would treat specially.
     */
    private String capitalize(String capString) {
        StringBuffer capBuffer = new StringBuffer();
        Matcher capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString);
        while (capMatcher.find()) {
            capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase());
        }

        return capMatcher.appendTail(capBuffer).toString();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, paired with getViewTypeCount, keeps each recycled row tied
        // to its own position.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A list view needs at least one view type, also for an empty list.
        return Math.max(1, arrayList.size());
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when the list has no entries.
        return false;
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask isEnabled for each position, and isEnabled
        // allows every row to be tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
