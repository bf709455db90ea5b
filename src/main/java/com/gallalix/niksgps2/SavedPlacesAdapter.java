/*
 * Feeds saved place names to an AutoCompleteTextView dropdown, with each row showing the name and
 * a delete button. items is what the dropdown shows and originalItems is the full list.
 * PlacesFilter keeps names that contain the typed text, ignoring case, and swaps a new list into
 * items. Deleting a row removes the name from both lists and from the '^'-separated string stored
 * under key_savedPlaces. Each getView call also resizes and shifts the dropdown for the current
 * item count.
 */
package com.gallalix.niksgps2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SavedPlacesAdapter extends ArrayAdapter<String> {

    /**
     * Replaced by each filter result, so it may stop being the list given to the superclass;
     * getItem and getCount read this field for that reason.
     */
    private ArrayList<String> items;
    private ArrayList<String> originalItems;
    private PlacesFilter filter;
    private Context context;
    private AutoCompleteTextView dropDownView;
    private int backgroundColor, textColor;

    static private class ViewHolder {
        public TextView textView, deleteButton, acceptButton;
    }

    SavedPlacesAdapter(Context context, ArrayList<String> items, AutoCompleteTextView autoCompleteTextView, int backgroundColor, int textColor) {
        super(context, R.layout.textview_for_autocomplete, items);
        this.items = items;
        this.originalItems = new ArrayList<>(items);
        this.context = context;
        this.dropDownView = autoCompleteTextView;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    private void removePlace(int position, View view) {
        String place = this.getItem(position);
        // List.remove takes out only the first equal name, so if two places are identical, one of
        // them stays.
        this.items.remove(place);
        // A new list, so a filter pass still reading the old one on its worker thread is not
        // changed under it.
        this.originalItems = new ArrayList<>(this.originalItems);
        this.originalItems.remove(place);

        SharedPreferences preferences = context.getSharedPreferences("lang", Context.MODE_PRIVATE);
        String savedPlaces = preferences.getString("key_savedPlaces", "");
        if (!savedPlaces.equals("")) {
            // The stored names are split on ^ and joined again without the removed one, so
            // 'Home^Work^Gym' minus 'Work' is saved as 'Home^Gym'.
            String[] tokens = savedPlaces.split("\\^");
            ArrayList<String> savedPlacesList = new ArrayList<>(Arrays.asList(tokens));
            savedPlacesList.remove(place);
            StringBuilder placesToSave = new StringBuilder();
            for (int i = 0; i < savedPlacesList.size(); i++) {
                if (i == 0) {
                    placesToSave = new StringBuilder(savedPlacesList.get(0));
                } else {
                    placesToSave.append("^").append(savedPlacesList.get(i));
                }
            }
            preferences.edit().putString("key_savedPlaces", placesToSave.toString()).apply();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public String getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PlacesFilter();
        }
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.textview_for_autocomplete, parent, false);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.auto_textview);
            holder.deleteButton = convertView.findViewById(R.id.auto_delete);
            holder.acceptButton = convertView.findViewById(R.id.auto_accept);
            holder.textView.setTextColor(textColor);
            // An ARGB string with alpha E6 (230 of 255) over the background's RGB, so background
            // 0xFF336699 gives #E6336699. Pure black gets a fixed dark colour instead.
            String translucentColor = "#E6" + String.format("%06X", (0xFFFFFF & backgroundColor));
            if (backgroundColor == Color.parseColor("#000000")) {
                ((ViewGroup) holder.textView.getParent()).setBackgroundColor(Color.parseColor("#F7373535"));
            } else {
                ((ViewGroup) holder.textView.getParent()).setBackgroundColor(Color.parseColor(translucentColor));
            }
            // The holder is tagged on the row, so a recycled convertView skips the inflate and the
            // view lookups.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        int savedPlacesSize = this.items.size();   //changing the Height of dropdown according to number of items in array list
        // Heights are in pixels for n rows: 1 gives 100, 2 to 4 give n*100-10 (3 gives 290), and 5
        // or more are capped at 390. The offset that follows is -220 for one row and -(n*100+125)
        // otherwise, for example -425 for 3. Both are recomputed on every getView call, so they
        // follow the current filtered count.
        if (savedPlacesSize < 5) {
            if (savedPlacesSize == 1)
                dropDownView.setDropDownHeight(savedPlacesSize * 100);
            else
                dropDownView.setDropDownHeight(savedPlacesSize * 100 - 10);
        } else dropDownView.setDropDownHeight(390);

        //changing drop down offset according to the number of items in list
        if (savedPlacesSize == 1)
            dropDownView.setDropDownVerticalOffset(-220);
        else
            dropDownView.setDropDownVerticalOffset(-(savedPlacesSize * 100 + 125));

        if (!MainActivity.isSuggestionEnabled) {
            // With suggestions turned off in MainActivity, the dropdown gets zero height whatever
            // the count.
            dropDownView.setDropDownHeight(0);
        }
        //changing drop down offset according to the number of items in list
        if (dropDownView.getId() != R.id.editTextWhereToGo) {
            // For any field other than editTextWhereToGo, this replaces the offset set above: 4 or
            // more rows give -260, 3 give -160, 2 give -60, and 0 or 1 give +35.
            int offset;
            if (savedPlacesSize >= 4)
                offset = 260;
            else if (savedPlacesSize == 3)
                offset = 160;
            else if (savedPlacesSize == 2)
                offset = 60;
            else
                offset = -35;
            dropDownView.setDropDownVerticalOffset(-offset);
        }

        //assign title
        holder.textView.setText(this.items.get(position));
        //associate the delete listener
        holder.deleteButton.setOnClickListener(view -> removePlace(position, view));
        return convertView;

    }


    private class PlacesFilter extends Filter {

        /**
         * Used only around the two list copies in performFiltering.
         */
        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (SavedPlacesAdapter.this.originalItems == null) {
                synchronized (lock) {
                    SavedPlacesAdapter.this.originalItems = new ArrayList<>(SavedPlacesAdapter.this.items);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<String> values = originalItems;
                int count = values.size();
                ArrayList<String> newValues = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    String value = values.get(i);
                    String valueText = value.toLowerCase();
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results.values != null) {
                SavedPlacesAdapter.this.items = (ArrayList<String>) results.values;
            } else {
                SavedPlacesAdapter.this.items = new ArrayList<>();
            }
            if (results.count > 0) {
                SavedPlacesAdapter.this.notifyDataSetChanged();
            } else {
                SavedPlacesAdapter.this.notifyDataSetInvalidated();
            }
        }

    }
}
