/*
 * Shows a searchable list of names in a RecyclerView, each prefixed with a flag built from its
 * matching value. Names and values are kept as two parallel lists that must have the same length
 * and order, since index i of one belongs to index i of the other. The filter always searches the
 * full lists and swaps in new displayed lists, so the full lists never shrink. A tap reports the
 * row's value, together with the state, supported type and image type given at construction, to
 * the VerifyResult listener.
 */
package com.solvania.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.shuftipro.R;
import com.solvania.sdk.listeners.VerifyResult;
import com.solvania.sdk.utils.FlagEmoji;
import com.solvania.sdk.utils.Utils;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {

    ArrayList<String> displayedNames;
    ArrayList<String> allNames;
    ArrayList<String> displayedValues;
    ArrayList<String> allValues;
    String supportedType;
    VerifyResult listener;
    int state;
    String imageType;

    Context context;

    public CountryAdapter(Context context, ArrayList<String > displayedNames,
                          ArrayList<String > displayedValues,
                          VerifyResult listener,
                          String imageType, int state, String supportedType) {
        this.displayedNames = displayedNames;
        // Both list pairs start as the same objects. publishResults only reassigns the displayed
        // fields and never edits a list, so the full lists stay complete and every search starts
        // from all rows.
        this.allNames = displayedNames;
        this.displayedValues = displayedValues;
        this.allValues = displayedValues;

        this.context = context;
        this.listener = listener;
        this.state = state;
        this.imageType = imageType;
        this.supportedType = supportedType;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Invoked in a worker thread to filter the data according to the
            // constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test. For example, "AN" becomes "an"
                // and keeps "France" because "france" contains it. An empty constraint is
                // contained in every name, so it restores all rows.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                int count = allNames.size();
                final ArrayList<String> filteredNames = new ArrayList<>(count);
                // The matching values travel with the names in FilterResults, so publishResults
                // gets both lists from the same pass.
                final ArrayList<String> filteredValues = new ArrayList<>(count);
                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = allNames.get(i);
                    String filterableValue = allValues.get(i);
                    if (filterableString.toLowerCase().contains(filterString)) {
                        filteredNames.add(filterableString);
                        filteredValues.add(filterableValue);
                    }
                }
                // FilterResults has a single values slot, so the names and values lists go in as a
                // two-element array: index 0 holds names and index 1 holds values.
                results.values = new Object[]{filteredNames, filteredValues};
                results.count = filteredNames.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // These casts rely on the array layout built in performFiltering.
                displayedNames = (ArrayList<String>) ((Object[]) results.values)[0];
                displayedValues = (ArrayList<String>) ((Object[]) results.values)[1];
                // Let the adapter know about the updated list
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public CountryAdapter.CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View listItem = inflater.inflate(R.layout.country_item, parent, false);

        return new CountryViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryAdapter.CountryViewHolder holder, int position) {

        String item = displayedNames.get(position);
        String value = displayedValues.get(position);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value captured for this position is passed, not the formatted name, so the
                // listener gets the raw value that the flag is built from.
                listener.onResult(state, supportedType, imageType, value);
            }
        });
        item = Utils.formatSupportedType(context, item);
        String emoji = FlagEmoji.countryCodeToFlag(value);
        // The flag and the formatted name are joined with five spaces into the single text view.
        item = emoji + "     " +item;

        holder.countryNameView.setText(item);
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list, so after a search only the matching rows are bound.
        return displayedNames.size();
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder {

        private TextView countryNameView;
        private RelativeLayout itemLayout;
        public CountryViewHolder(View itemView) {
            super(itemView);
            this.countryNameView = itemView.findViewById(R.id.country_name);
            this.itemLayout = itemView.findViewById(R.id.item);

        }
    }
}
