/*
 * Shows a list where every row draws the same label text in a different font. setTexts supplies
 * one asset font file name per row, setFontName supplies the label shown on each row, and
 * setTextSize and setGravity style that label. getView builds a row for each position, and bind
 * loads that row's typeface from the Fonts asset folder. The setters only store values and do not
 * notify the list, so the caller has to refresh it to show changes.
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

import res.LayoutIds;
import res.ViewIds;

public class FontListAdapter extends BaseAdapter {
    private String emptyText = "";
    private Context context;
    private int textColor = Color.BLACK;
    private float textSize = 2.0f;
    private int gravity = 4;
    private String [] texts;
    private String fontName;

    public FontListAdapter(Context context) {
        this.context = context;
    }
    public void setGravity(int newGravity) {
        this.gravity = newGravity;
    }
    public void setTexts(String [] texts) {
        this.texts = texts;
    }
    public void setTextSize(float newSize) {
        this.textSize = newSize;
    }
    public void setFontName(String s) {
        this.fontName = s;
    }
    @Override
    public int getCount() {
        // With no texts set the list reports zero rows, so getView is never asked to index a null
        // array.
        return (texts == null ? 0 : texts.length);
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
        // A new row is inflated on every call, so each row loads and holds its own typeface in
        // bind.
        FontListItemView row = new FontListItemView(this.context, null);
        String text = texts[i];
        row.bind(this.fontName, text);
        return row;
    }
    class FontListItemView extends LinearLayout {
        TextView label = null;
        Context context;
        Typeface typeface;
        public FontListItemView(Context icontext, AttributeSet attrs) {
            super(icontext, attrs);

            LayoutInflater inflater = (LayoutInflater)icontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(LayoutIds.textListItem, this);
            this.context = icontext;
            label = (TextView) findViewById(ViewIds.itemText);

        }
        public void bind(String fontName, String fontID) {
            this.typeface = Typeface.DEFAULT;
            // An empty file name keeps the default typeface; otherwise the name is joined to the
            // Fonts folder, e.g. "a.ttf" becomes "Fonts/a.ttf".
            if (!fontID.isEmpty()) {
                this.typeface = Typeface.createFromAsset(this.context.getAssets(), "Fonts" + "/" + fontID);
            }
            this.label.setTypeface(this.typeface);
            // A null or empty font name falls back to the fixed sample text.
            this.label.setText(fontName == null || fontName.isEmpty() ? "Hi There" : fontName);
            // The label is drawn at 80% of the configured size, so the default 2.0 gives 1.6.
            this.label.setTextSize(FontListAdapter.this.textSize * 0.8f);
            this.label.setGravity(FontListAdapter.this.gravity);
        }
    }
}
