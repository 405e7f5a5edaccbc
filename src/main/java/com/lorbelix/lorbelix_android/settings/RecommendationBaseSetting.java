/*
 * Base for settings rows whose value lists selected codes by display name. Subclasses supply the
 * name resource, the selected codes and two parallel string-array resources: codes and display
 * names at matching indexes.
 */
package com.lorbelix.lorbelix_android.settings;

import android.content.Context;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.services.Services;

import java.util.Arrays;
import java.util.List;

public abstract class RecommendationBaseSetting extends Setting {

    @Override
    public String getNameSync(Context context, Services services) {
        return context.getString(getNameRes());
    }

    abstract int getNameRes();

    abstract List<String> getSelectedValues();

    abstract int getItemValuesRes();

    abstract int getItemNamesRes();

    /**
     * Example: codes [x, y], names [X, Y] and selection [y, z] skip z (unknown), build "Y, " and
     * trim it to "Y". If no selected code is known, the result is the empty string, not the "none"
     * text.
     */
    @Override
    public String getValueSync(Context context, Services services) {
        List<String> selectedValues = getSelectedValues();
        List<String> itemValues = Arrays.asList(context.getResources().getStringArray(getItemValuesRes()));
        List<String> itemNames = Arrays.asList(context.getResources().getStringArray(getItemNamesRes()));

        String valueNames;

        if (!selectedValues.isEmpty()) {
            valueNames = "";
            for (String value : selectedValues) {
                if (itemValues.contains(value)) {
                    // The name is looked up at the code's index, so the two arrays must have the
                    // same order and length.
                    String name = itemNames.get(itemValues.indexOf(value));
                    valueNames += name;
                    valueNames += ", ";
                }
            }

            // cut last comma
            if (valueNames.length() >= 2) {
                valueNames = valueNames.substring(0, valueNames.length() - 2);
            }
        } else {
            valueNames = context.getString(R.string.settings_none);
        }

        return valueNames;
    }


    @Override
    public boolean isClickableSync(Context context, Services services) {
        return true;
    }


}
