/*
 * Feeds a list of ThemeItem rows to a list view through the platform's one-line text row, which
 * fills its single text view from each item's toString().
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import models.ThemeItem;

/**
 * Adapter over the clipart chooser's theme items.
 */
public class ThemeAdapter extends ArrayAdapter<ThemeItem> {
    public ThemeAdapter(Context context, List<ThemeItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
