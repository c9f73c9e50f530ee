/*
 * Feeds an autocomplete field with place suggestions. The filter looks the typed text up by name
 * through the Geocoder, up to five matches, on the filtering thread and keeps each match's first
 * address line. publishResults then swaps that list in on the UI thread. getCount and getItem read
 * only that list, not the ArrayAdapter's own items.
 */
package net.ralrovex.musterweather.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggests the places that the Geocoder finds for the typed text.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {
    /**
     * Replaced as a whole by publishResults and never changed in place, so the adapter always
     * reads one complete result.
     */
    private List<String> places = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public String getItem(int position) {
        return places.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> found = new ArrayList<>();
                // A null constraint, as when the field is cleared, yields no suggestions.
                if (constraint != null) {
                    try {
                        // An IOException from the lookup, e.g. with no geocoding backend or no
                        // network, leaves the list empty.
                        for (Address address : new Geocoder(getContext()).getFromLocationName(constraint.toString(), 5)) {
                            found.add(address.getAddressLine(0));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                places = (List<String>) results.values;
                // With no results the adapter reports itself invalidated, so the dropdown can
                // close instead of showing an empty list.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
