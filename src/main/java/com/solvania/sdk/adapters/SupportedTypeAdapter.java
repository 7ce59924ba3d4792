package com.solvania.sdk.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.ErrorListener;
import com.solvania.sdk.utils.Utils;

import java.util.ArrayList;

/**
 * Shows a list of supported types in a ListView, each with a title and an icon chosen by its
 * formatted name. A tap on a row passes that row's raw item string to the ErrorListener. Each
 * position has its own view type, so a recycled view only returns to the position it was built
 * for. That matters because getView fills in a view only when it creates one.
 */
public class SupportedTypeAdapter implements ListAdapter {

    ArrayList<String> items;
    Context context;
    ErrorListener listener;

    public SupportedTypeAdapter(Context context, ArrayList<String> items, ErrorListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not all items are enabled, while isEnabled below returns true for every
        // position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the item string.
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
    public View getView(int position, View convertView, ViewGroup parent) {

        String item = items.get(position);
        // Text, icon and click listener are set only when a view is created. A reused view keeps
        // what it was given at creation, which stays correct because of the one-type-per-position
        // scheme below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.supported_type_item, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the unformatted item string, captured for this position.
                    listener.onError(item);
                }
            });

            TextView title = convertView.findViewById(R.id.title);
            ImageView imageView = convertView.findViewById(R.id.list_image);
            String typeName = Utils.formatSupportedType(context, item);

            // Icons are picked by comparing the formatted name without regard to case, so
            // "passport" or "PASSPORT" both match. Any name not in this chain gets the default
            // icon.
            if (typeName.equalsIgnoreCase("Passport")) {
                imageView.setImageResource(R.drawable.passport_type);
            } else if (typeName.equalsIgnoreCase("Id Card")) {
                imageView.setImageResource(R.drawable.id_card_type);
            } else if (typeName.equalsIgnoreCase("Driving License")) {
                imageView.setImageResource(R.drawable.driving_license_type);
            } else if (typeName.equalsIgnoreCase("Credit or Debit Card")) {
                imageView.setImageResource(R.drawable.credit_card_type);
            } else if (typeName.equalsIgnoreCase("Utility Bill")) {
                imageView.setImageResource(R.drawable.utility_bill_type);
            } else if (typeName.equalsIgnoreCase("Bank Statement")) {
                imageView.setImageResource(R.drawable.bank_statement_type);
            } else if (typeName.equalsIgnoreCase("Rent Agreement")) {
                imageView.setImageResource(R.drawable.rent_aggrigation_type);
            } else if (typeName.equalsIgnoreCase("Employer Letter")) {
                imageView.setImageResource(R.drawable.employer_later_type);
            } else if (typeName.equalsIgnoreCase("Insurance Agreement")) {
                imageView.setImageResource(R.drawable.insurance_aggrement_type);
            } else if (typeName.equalsIgnoreCase("Tax Bill")) {
                imageView.setImageResource(R.drawable.tax_bill_type);
            } else if (typeName.equalsIgnoreCase("Printed Note")) {
                imageView.setImageResource(R.drawable.printed_type);
            } else if (typeName.equalsIgnoreCase("Handwritten Note")) {
                imageView.setImageResource(R.drawable.handwrittern_type);
            } else {
                imageView.setImageResource(R.drawable.default_type);
            }


            title.setText(typeName);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own type, so ListView reuses a view only for the position it was
        // built for.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type, also for an empty list.
        return Math.max(1, items.size());
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
