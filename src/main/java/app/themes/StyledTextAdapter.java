/*
 * Lists TextRange items as styled text rows. Each row shows an item's type as its text, passes its
 * start to TextStyler as a style number, and uses its end as the background color. Every row
 * shares one typeface, loaded from the Fonts/1.ttf asset when the adapter is built. setItems
 * supplies the data, and getView builds a new row each time it is called.
 */
package app.themes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bys.customviews.ftextview.TextRange;

import textstyle.TextStyler;

import res.LayoutIds;
import res.ViewIds;

public class StyledTextAdapter extends BaseAdapter {
    private String emptyText = "";
    private Context context;
    private int fillColor = Color.BLACK;
    private int gravity = 4;
    private TextRange[] items;
    private TextStyler styler;
    private Typeface typeface;
    public StyledTextAdapter(Context context) {
        this.context = context;
        // The asset is read only once here, not once per row.
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "Fonts/1.ttf");
    }
    public void setFillColor(int color) {
        this.fillColor = color;
    }
    public void setItems(TextRange[] items) {
        this.items = items;
    }
    @Override
    public int getCount() {
        return (this.items == null ? 0 : this.items.length);
    }
    @Override
    public Object getItem(int i) {
        return 0;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        StyledTextItemView row = new StyledTextItemView(this.context, null);
        row.bind(this.items[i]);
        return row;
    }
    class StyledTextItemView extends LinearLayout {
        TextView label = null;
        Context context;
        public StyledTextItemView(Context icontext, AttributeSet attrs) {
            super(icontext, attrs);

            LayoutInflater inflater = (LayoutInflater)icontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(LayoutIds.textListItem, this);
            this.context = icontext;
            label = (TextView) findViewById(ViewIds.itemText);
            // Each new row creates a TextStyler and stores it in the adapter's shared field,
            // replacing the one made for the previous row.
            styler = new TextStyler(this.context);
        }
        public void bind(TextRange item) {
            int textStyle = item.start;
            // -1 means no style to apply
            if (textStyle != -1) {
                styler.applyViewStyle(this.label, textStyle);
            }
            this.label.setText(item.type);
            this.label.setBackgroundColor(item.end);
            // The shared typeface is set last, after any style has been applied, so it is the
            // typeface the label ends with.
            this.label.setTypeface(typeface);
        }
    }
}
