/*
 * Offers autocomplete suggestions from a fixed list of strings. A copy of the list is taken at
 * construction and searched on every filter run. A match needs the exact same first character and
 * a lowercased, unaccented prefix match. Results replace the adapter's shown items, and a null
 * constraint clears them.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import hu.quavozo.ontrack.ontrackmobile.utils.ShipmentCounter;

import java.util.ArrayList;
import java.util.List;

public class StringAdapter extends ArrayAdapter<String> {

    private final List<String> tempItems;

    public StringAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        // ArrayAdapter works on the list passed in, and clear and add change it. This copy keeps
        // the full source list for later searches.
        tempItems = new ArrayList<>(items);
    }

    @Override
    public Filter getFilter() {
        return stringFilter;
    }

    private final Filter stringFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The text placed in the field for a chosen suggestion is the item itself.
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            if (constraint != null) {
                // A new list for each run, so the worker never changes one being published.
                List<String> suggestions = new ArrayList<>();
                for (String item : tempItems) {
                    String constraintStr = constraint.toString();
                    // The first characters are compared as-is, before any lowercasing. So "b" does
                    // not match "Budapest", because 'b' differs from 'B', even though the prefix
                    // test would pass.
                    if (constraintStr.charAt(0) == item.charAt(0)
                            && ShipmentCounter.lowerCaseUnaccent(item.toLowerCase())
                            .startsWith(ShipmentCounter.lowerCaseUnaccent(constraintStr.toLowerCase()))) {
                        suggestions.add(item);
                        // The check comes after adding, so at most 21 suggestions are returned.
                        if (suggestions.size() > 20)
                            break;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint returns empty results with count 0, so publishResults clears
                // the list.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            @SuppressWarnings("unchecked")
            ArrayList<String> filterList = (ArrayList<String>) results.values;
            // The shown items are replaced in full: cleared, then refilled from the results, with
            // observers notified after each add.
            if (results.count > 0) {
                clear();
                for (String item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };
}
